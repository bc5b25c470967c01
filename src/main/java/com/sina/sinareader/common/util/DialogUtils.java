/*
 * Builds and shows a warning dialog with the project's style and layout. Each button is wired to
 * one of the listener classes, so DialogCallback gets onConfirm from either OK button and onCancel
 * from the cancel button, the back key or an outside touch.
 */
package com.sina.sinareader.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;

/**
 * 创建对话框
 * 
 */
public final class DialogUtils {

    /**
     * 创建一个提示对话框
     * 
     * @param title
     *            标题
     * @param msg
     *            提示信息
     * @return 生成的Dialog
     */
    public static Dialog showWarningDialog(Context context, String title, String msg, String okString, String cancelString, DialogCallback callback) {
        Dialog mDialog = new Dialog(context, R.style.SinaDialogStyle);

        // An empty BitmapDrawable replaces the window background, so only the layout's own
        // background is drawn.
        mDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        mDialog.setContentView(R.layout.layout_dialog_warningdialog_normal);
        TextView titleView = (TextView) mDialog.findViewById(R.id.dialog_warning_title);
        TextView msgTextView = (TextView) mDialog.findViewById(R.id.dialog_warning_content);
        LinearLayout bottomLayout = (LinearLayout) mDialog.findViewById(R.id.ll_dialog_bottom_button);
        Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_cancel);
        Button okBtn = (Button) mDialog.findViewById(R.id.btn_ok);
		Button singleOkBtn = (Button) mDialog.findViewById(R.id.btn_single_ok);
        mDialog.setCanceledOnTouchOutside(true);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        msgTextView.setText(msg);
        mDialog.setOnCancelListener(new DialogCancelListener(callback));

        // Without okString, the two-button OK keeps its layout text and gets no listener, so
        // tapping it does nothing.
        if (!TextUtils.isEmpty(okString)) {
        	okBtn.setText(okString);
			singleOkBtn.setText(okString);
            okBtn.setOnClickListener(new DialogOkListener(callback, mDialog));
        }
        if (!TextUtils.isEmpty(cancelString)) {
            cancelBtn.setText(cancelString);
            cancelBtn.setOnClickListener(new DialogCancelButtonListener(callback, mDialog));
        } else {
            // Without cancelString, the two-button row is made INVISIBLE, which keeps its space,
            // and the single OK button is shown instead.
            bottomLayout.setVisibility(View.INVISIBLE);
			singleOkBtn.setVisibility(View.VISIBLE);
        }
		// The single OK button always gets a listener, even while it is hidden.
		singleOkBtn.setOnClickListener(new DialogSingleOkListener(callback, mDialog));

        mDialog.show();
        return mDialog;
    }

    /**
     * 操作的结果回调
     * 
     * 
     */
    public interface DialogCallback {
        public void onConfirm();
        
        public void onCancel();
    }
}
