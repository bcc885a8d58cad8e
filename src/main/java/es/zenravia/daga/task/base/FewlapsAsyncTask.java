package es.zenravia.daga.task.base;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks; they are run with executeOnExecutor(THREAD_POOL_EXECUTOR).
 */
public abstract class FewlapsAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
