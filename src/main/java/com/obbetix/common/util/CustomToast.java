/*
 * Shows a long-duration toast whose view is a layout inflated from R.layout.layout_custom_toast,
 * holding one text line. The Builder saves its context in a static field and collects the text,
 * build() fills the one shared ToastWrapper with a freshly inflated view, and show() displays that
 * shared wrapper.
 */
package com.obbetix.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetix.infot.R;

public class CustomToast {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static ToastWrapper toast;

    CustomToast(Builder custom) {
        // The wrapper is created once, with the context of the first Builder; later builds reuse
        // it and replace its view, so a toast built earlier and shown afterwards shows the latest
        // text.
        if (toast == null) {
            toast = new ToastWrapper(context);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View toast_layout = inflater.inflate(R.layout.layout_custom_toast, null);
        TextView title = toast_layout.findViewById(R.id.tv_title);
        title.setText(custom.text);
        toast.setView(toast_layout);
        toast.setDuration(Toast.LENGTH_LONG);

        // Zero means unset and falls back to white; the Builder has no setter for this field, so
        // it stays zero.
        if (custom.textColor != 0) {
            title.setTextColor(custom.textColor);
        } else {
            title.setTextColor(Color.WHITE);
        }

        // Gravity zero likewise falls back to centred placement with no offset.
        if (custom.gravity != 0) {
            toast.setGravity(custom.gravity,0,0);
        }else {
            toast.setGravity(Gravity.CENTER,0,0);
        }

    }

    public void show() {
        toast.show();
    }


    public static class Builder{
        private String text ;
        private int textColor;
        private int gravity;

        public Builder(Context mContext) {
            context = mContext;
        }

        public Builder setText(String text){
            this.text = text;
            return this;
        }

        public CustomToast build(){
            return new CustomToast(this);
        }
    }

}
