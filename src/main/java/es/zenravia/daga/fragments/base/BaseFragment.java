/*
 * A base class for fragments. In onAttach it stores the hosting activity, which must be a
 * BaseAppCompatActivity, and it forwards progress, error, message, permission, confirmation and
 * toolbar calls to that activity. Each forwarding helper does nothing while the activity field is
 * null. Subclasses reach the activity through the protected field.
 */
package es.zenravia.daga.fragments.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;

public abstract class BaseFragment extends Fragment {

    protected BaseAppCompatActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check context is a base activity
        if (context instanceof BaseAppCompatActivity) {
            this.activity = (BaseAppCompatActivity) context;
        }else{
            // Fails as soon as the fragment attaches to any other host, instead of failing later
            // on a helper call.
            throw new RuntimeException("BaseFragment must be attached to BaseAppCompatActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //region Activity behaviour

    public void showProgress(final boolean locked) {
        if(activity!=null){
            // Posts to the UI thread, so this can be called from a background task. The other
            // helpers call straight through on the caller's thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showProgress(locked);
                }
            });
        }
    }

    public void showError(int resourceId, Object[] params) {
        if (activity != null) {
            activity.showError(resourceId, params);
        }
    }

    public void showError(String error) {
        if (activity != null) {
            activity.showError(error);
        }
    }

    public void showMessage(String title, String message) {
        if (activity != null) {
            activity.showMessage(title, message);
        }
    }

    public void requestPermission(int textId, String permission, int codePermission, int codeDenied,
                                  BaseFlavorAppCompatActivity.RequestAcceptListener requestAcceptListener) {
        if (activity != null) {
            activity.requestPermission(textId, permission, codePermission, codeDenied, requestAcceptListener);
        }
    }


    public void showConfirmMessage(String title, String message, boolean requestAccept, DialogInterface.OnClickListener clickListener) {
        if (activity != null) {
            activity.showConfirmMessage(title, message, requestAccept, clickListener);
        }
    }

    public void setUpToolbar(String title, boolean backButton) {
        if (activity != null) {
            activity.setUpToolbar(title);
        }
    }

    public void setUpToolbar(String title) {
        if (activity != null) {
            activity.setUpToolbar(title);
        }
    }

    /**
     * Reserves one action-bar height of space beside the toolbar title. Position 0 sets the end
     * margin, position 2 sets the start margin, and position 1 or any other value sets neither.
     */
    public void fixMenuMargins(final int menuPosition) {
       try {
            // There is no null check on activity here. Any exception, including a null activity or
            // a title view of another type, is caught and only printed.
            AppCompatTextView titleId = (AppCompatTextView) activity.findViewById(R.id.toolbar_title);
            if (titleId != null) {
                // Used in pixels if the theme does not resolve actionBarSize.
                int titleSize = 64;

                //Get size from theme
                    TypedValue tv = new TypedValue();
                    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        // Converts the theme dimension to pixels for this display. For example,
                        // 56dp at density 3 gives 168px, so position 0 sets an end margin of 168.
                        titleSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }

                int endMargin = 0;
                int startMargin = 0;

                if (menuPosition == 0) {
                    endMargin = titleSize;
                } else if (menuPosition == 1) {
                    // menu 1
                } else if (menuPosition == 2) {
                    startMargin = titleSize;
                }

                Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleId.getLayoutParams();
                layoutParams.setMarginEnd(endMargin);
                // Sets the left and right margins as well as the end margin set just above, giving
                // the same values to both.
                layoutParams.setMargins(startMargin, 0, endMargin, 0);
            }
        }catch (Exception e){
           e.printStackTrace();
       }
    }
    //endregion
}
