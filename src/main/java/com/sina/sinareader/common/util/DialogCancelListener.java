/*
 * Passes cancels from the back key or an outside touch to onCancel and skips a null callback. The
 * dialog is already closing, so nothing is dismissed here.
 */
package com.sina.sinareader.common.util;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final int value;
    final DialogUtils.DialogCallback callback;

	DialogCancelListener(DialogUtils.DialogCallback callback) {
        this.callback = callback;
        value = 0;
    }

    @Override
    public final void onCancel(DialogInterface di) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
