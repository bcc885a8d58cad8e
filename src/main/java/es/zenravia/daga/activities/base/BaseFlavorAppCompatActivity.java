package es.zenravia.daga.activities.base;

import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Flavor base of every activity: runtime permissions, answered through a RequestAcceptListener.
 */
public abstract class BaseFlavorAppCompatActivity extends AppCompatActivity {

    public interface RequestAcceptListener {
        void onRequestAccepted(boolean accepted);
    }

    private final SparseArray<RequestAcceptListener> permissionListeners = new SparseArray<>();
    private final SparseArray<Integer> deniedTexts = new SparseArray<>();

    /**
     * Answers at once when the permission is already granted; otherwise asks for it and answers from
     * onRequestPermissionsResult. A refusal shows deniedTextId. viewId names the screen's root view.
     */
    public void requestPermission(int viewId, String permission, int requestCode, int deniedTextId,
                                  RequestAcceptListener requestAcceptListener) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            requestAcceptListener.onRequestAccepted(true);
            return;
        }
        permissionListeners.put(requestCode, requestAcceptListener);
        deniedTexts.put(requestCode, deniedTextId);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequestAcceptListener listener = permissionListeners.get(requestCode);
        if (listener == null) {
            return;
        }
        permissionListeners.remove(requestCode);
        boolean accepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!accepted) {
            Toast.makeText(this, deniedTexts.get(requestCode), Toast.LENGTH_LONG).show();
        }
        listener.onRequestAccepted(accepted);
    }
}
