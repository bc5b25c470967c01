/*
 * Builds dialogs but leaves showing them to the caller, who calls show() and later dismisses the
 * dialog.
 */
package com.sina.sinareader.common.viewsupport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialogs shared by the screens.
 */
public final class DialogFactory {

    /**
     * A spinning progress dialog with the message, not yet shown. A cancelable one is closed by
     * the back key and then tells the listener; a touch outside never closes it.
     */
    public static Dialog createLoadingDialog(Context context, String message, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Indeterminate: a spinner with no progress value.
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        // A null listener is allowed; a cancel then just closes the dialog.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
