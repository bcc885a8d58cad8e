package es.zenravia.daga.model;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;

/**
 * Result of a server call: error is the server code (>= 0 success, negative failure; -2 timeout)
 * and object is the payload, or the message shown on failure.
 */
public class DGObjectResponse {

    private int error;
    private Object object;

    public DGObjectResponse(int error, Object object) {
        this.error = error;
        this.object = object;
    }

    /**
     * Error -1 with the generic server error text, the result a call keeps when it fails before
     * the server's answer is read.
     */
    public static DGObjectResponse getSimpleErrorResult() {
        return new DGObjectResponse(-1, DagaApplication.getInstance().getString(R.string.ws_error_server));
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
