/*
 * Base for the app's activities. It wraps each subclass layout in a shared frame that holds a
 * menu, keeps the activity as its context, and offers toast, dialog and permission helpers.
 * Subclasses call setContentView as usual. The override inflates the base layout first and swaps
 * their layout into its ViewStub, after which menuLayout and the subclass's own views can be
 * looked up.
 */
package com.obbetix.infot.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.ViewStub;

import com.obbetix.common.util.CustomToast;
import com.obbetix.infot.R;
import com.obbetix.infot.view.MyMenuLayout;
import com.obbetix.infot.view.dialog.GenericDialog;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    /**
     * Set in onCreate, so getContext returns null if it is called before that.
     */
    private Context context;

    protected MyMenuLayout menuLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout id is passed, the activity's content is always the base layout; the
        // caller's layout goes into the stub below.
        super.setContentView(R.layout.activity_base);

        ViewStub stub = findViewById(R.id.root_stub);
        stub.setLayoutResource(layoutResID);
        // A ViewStub inflates only once. A second setContentView call still works because the base
        // layout is set again first, which gives a new stub.
        stub.inflate();

        bindMenuLayout();
    }

    private void bindMenuLayout() {
        menuLayout = findViewById(R.id.ll_menu);
    }

    public Context getContext() {
        return context;
    }

    protected void showMessage(String msg) {
        new CustomToast.Builder(context)
                .setText(msg)
                .build()
                .show();
    }

    /**
     * Both overloads show the dialog before returning it, so the caller gets a visible dialog it
     * may keep to hide or reshow later.
     */
    public GenericDialog showDialog(String title, String message, String okStr,
                                    DialogInterface.OnClickListener okListener,
                                    String cancelStr,
                                    DialogInterface.OnClickListener cancelListener) {
        GenericDialog dialog = new GenericDialog(this);
        dialog.setContentWithButtons(title, message,
                okStr, okListener, cancelStr, cancelListener);
        dialog.show();
        return dialog;
    }

    public GenericDialog showDialog(String title, String message, String okStr,
                                    DialogInterface.OnClickListener okListener) {
        GenericDialog dialog = new GenericDialog(this);
        dialog.setContent(
                title, message, okStr, okListener);
        dialog.show();
        return dialog;
    }

    /**
     * Returns true only when every listed permission is granted. An empty list gives true, and the
     * first missing permission ends the loop with false.
     */
    public boolean checkPermissions(final Context context, final String... permissions) {
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

}
