/*
 * Creates a loading dialog through a builder. create() inflates the loading layout, then fills or
 * hides its tip text and applies the cancel settings before returning the dialog.
 */
package com.obbetix.infot.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obbetix.infot.R;

public class LoadingDialog extends Dialog {

    /**
     * Package-private, so code outside this package gets instances only from Builder.create.
     */
    LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private String tipText;
        /**
         * Defaults: the tip is shown, and neither the back key nor an outside touch cancels the
         * dialog.
         */
        private boolean showTip = true;
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's XML layout params are not applied; the
            // dialog adopts this view through setContentView.
            View layout = inflater.inflate(R.layout.dialog_loading, null);

            LoadingDialog dialog = new LoadingDialog(context, R.style.MyDialogStyle);
            TextView tipTextView = layout.findViewById(R.id.tipTextView);

            if (showTip) {
                tipTextView.setText(tipText);
            } else {
                tipTextView.setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            return dialog;
        }

    }
}
