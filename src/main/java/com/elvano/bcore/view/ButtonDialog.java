/*
 * Shows a two-button confirm/cancel alert on an Activity and forwards each button press to the
 * matching one-method listener interface.
 */
package com.elvano.bcore.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 确定/取消两个按钮的提示框
 */
public class ButtonDialog {

    public interface onDefineListener {
        void onClick();
    }

    public interface onCancelListener {
        void onClick();
    }

    public static void show(Activity activity, String title, String message,
            final onDefineListener defineListener, final onCancelListener cancelListener) {
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // pressing one of the two buttons is the only way to close it. Both listeners must be
        // non-null, because each is called without a check.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        defineListener.onClick();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelListener.onClick();
                    }
                }).show();
    }
}
