package es.zenravia.daga.activities.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import es.zenravia.daga.R;

/**
 * Base of the app's screens: the init hooks that each screen calls from onCreate, the toolbar, the
 * progress view and the message dialogs. BaseFragment forwards its helpers of the same names here.
 */
public abstract class BaseAppCompatActivity extends BaseFlavorAppCompatActivity {

    protected abstract void initComponents();

    protected abstract void initFonts();

    protected abstract void initListeners();

    protected abstract void initGUI();

    /**
     * Shows or hides the screen's R.id.progressBar; screens lock their inputs beside it.
     */
    public void showProgress(boolean show) {
        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the layout's R.id.toolbar as the action bar, titled in R.id.toolbar_title.
     */
    public void setUpToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showError(int resourceId, Object[] params) {
        showError(getString(resourceId, params));
    }

    public void showError(String error) {
        showMessage(getString(R.string.app_name), error);
    }

    public void showMessage(String title, String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * requestAccept adds a cancel button; the listener gets the accept button's clicks.
     */
    public void showConfirmMessage(String title, String message, boolean requestAccept,
                                   DialogInterface.OnClickListener clickListener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.accept, clickListener);
        if (requestAccept) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }
}
