/*
 * Asks the user for an email address in a dialog, then emails a tensiometer result, a weight-scale
 * result or the test history through RESTManager on a background task. Each public send method
 * fills the shared fields action, data and the dialog and toast texts, then calls sendEmail. The
 * dialog's Send button validates the address, stores it in receiver, and starts
 * TaskSendHistoryTask, which reads those fields. Because the task reads the fields while it runs,
 * calling another send method meanwhile changes what the running task sends.
 */
package es.zenravia.daga.task.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.Utils;

public class TaskSendEmail {

    private Context context;
    private String dialogTitle;
    private String dialogText;
    private String resultToastText;
    /**
     * Selects the branch in doInBackground: 0 sends the history, 1 a tensiometer record, 2 a
     * weight-scale record.
     */
    private int action;
    /**
     * Set from the text field each time Send is tapped, even when the address is invalid. The task
     * is started only for a valid address.
     */
    private String receiver;
    /**
     * Cast in doInBackground according to action; null for the history, which uses no record.
     */
    private Object data;

    public TaskSendEmail(Context context) {
        this.context = context;
    }

    public void sendTensiometerEmail(DGTensiometerRecord data) {
        this.action = 1;
        this.data = data;
        this.dialogTitle = this.context.getResources().getString(R.string.sending_email);
        this.dialogText = this.context.getResources().getString(R.string.sending_test_results);
        this.resultToastText = this.context.getResources().getString(R.string.result_sent);
        sendEmail();
    }

    public void sendWeightScaleEmail(DGWeightScaleRecord data) {
        this.action = 2;
        this.data = data;
        this.dialogTitle = this.context.getResources().getString(R.string.sending_email);
        this.dialogText = this.context.getResources().getString(R.string.sending_test_results);
        this.resultToastText = this.context.getResources().getString(R.string.result_sent);
        sendEmail();
    }

    public void sendHistoryEmail() {
        this.action = 0;
        this.data = null;
        this.dialogTitle = this.context.getResources().getString(R.string.sending_email);
        this.dialogText = this.context.getResources().getString(R.string.sending_test_history);
        this.resultToastText = this.context.getResources().getString(R.string.history_sent);
        sendEmail();
    }

    private void sendEmail() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.setMessage(context.getResources().getString(R.string.write_email_to));
        alert.setTitle(context.getResources().getString(R.string.send_email_to));
        alert.setView(edittext);

        // An empty listener is still needed so that the builder creates the positive button. Its
        // click handling is replaced below through getButton.
        alert.setPositiveButton(context.getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaced after show() so the dialog stays open on an invalid address
            }
        });

        alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = alert.create();
        dialog.show();
        // The button exists only after show(), so this lookup must follow it.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean goToInit = false;
                receiver = edittext.getText().toString();
                if (Utils.isEmailValid(edittext.getText().toString())) {
                    // Close keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    goToInit = true;
                    // The task starts before the dialog closes, and its onPreExecute opens the
                    // progress dialog.
                    execSendHistory();
                } else {
                    edittext.setError(context.getString(R.string.error_invalid_email));
                    edittext.requestFocus();
                }

                // On an invalid address the dialog stays open with an error on the field, so the
                // user can correct it.
                if (goToInit) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void execSendHistory() {
        TaskSendHistoryTask complete = new TaskSendHistoryTask();
        // From HONEYCOMB onward the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR. Older
        // versions use execute with a single null parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            complete.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else
            complete.execute(new Void[]{null});
    }

    private class TaskSendHistoryTask extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // dialogText is a format string that receives the address. The final true makes the
            // progress indeterminate.
            progress = ProgressDialog.show(context, dialogTitle, String.format(dialogText, receiver), true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            // Default error response: if an exception is thrown, or action matches no case,
            // onPostExecute takes its error branch.
            DGObjectResponse response = new DGObjectResponse(-1, null);
            try {
                switch (action) {
                    case 1:
                        DGTensiometerRecord tensiometerRecord = (DGTensiometerRecord) data;
                        response = RESTManager.sendTensiometerRecordByMail(receiver, tensiometerRecord.getSystolic(),
                                tensiometerRecord.getDiastolic(), tensiometerRecord.getPulse(),
                                tensiometerRecord.getDate(), DagaApplication.getInstance().getActualUser().getToken());
                        break;
                    case 2:
                        // The Firebase event is logged only for weight-scale emails, and before
                        // the request is made.
                        DagaApplication.getInstance().sendFirebaseEvent(context.getString(R.string.firebase_id_send_email), null, null, null);
                        DGWeightScaleRecord weightScaleRecord = (DGWeightScaleRecord) data;
                        response = RESTManager.getInstance().sendWeightScaleRecordByMail(receiver, weightScaleRecord,
                                DagaApplication.getInstance().getActualUser().getToken());
                        break;
                    case 0:
                        // When the selected device is 2, the token comes from getUserData; for any
                        // other value it comes from getActualUser.
                        if (DagaApplication.getInstance().getDeviceSelected() == 2) {
                            response = RESTManager.getInstance().sendHistory(receiver, DagaApplication.getInstance().getUserData().getToken());
                        } else {
                            response = RESTManager.getInstance().sendHistory(receiver, DagaApplication.getInstance().getActualUser().getToken());
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(DGObjectResponse result) {
            // A non-negative error code counts as success and shows the toast text set by the
            // calling send method.
            if (result.getError() >= 0) {
                Toast.makeText(context, resultToastText, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Expects the server's error message as a String in the response object. Any
                    // other type throws ClassCastException, which falls back to the generic error
                    // text.
                    Toast.makeText(context, (String) result.getObject(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(context, context.getText(R.string.error_sending_email), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // Dismissed after the toast on both paths, so the progress dialog always closes.
            progress.dismiss();
        }
    }
}
