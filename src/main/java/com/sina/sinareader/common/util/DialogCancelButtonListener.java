/*
 * Handles the cancel button: calls the callback's onCancel if there is one, then dismisses. A
 * dismiss is not a cancel, so DialogCancelListener does not report it again.
 */
package com.sina.sinareader.common.util;

import android.app.Dialog;
import android.view.View;

final class DialogCancelButtonListener implements View.OnClickListener {

	final int value;

	final Dialog dialog;

	final DialogUtils.DialogCallback callback;

	DialogCancelButtonListener(DialogUtils.DialogCallback callback, Dialog dialog) {
		this.callback = callback;
		value = 0;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		if (callback != null)
			callback.onCancel();
		dialog.dismiss();
	}
}
