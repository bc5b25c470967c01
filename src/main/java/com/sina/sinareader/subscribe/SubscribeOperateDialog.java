/*
 * A modal dialog for one subscription that shows its portrait, nickname and subscriber count and
 * offers set-top, delete and close buttons. The constructor does all the work: it inflates the
 * view, applies day or night colours, fills the fields from the model and builds the Dialog. show
 * and dismiss only toggle visibility. Button taps go through onClick to an OnOperateListener,
 * which receives the same model given to the constructor. No button dismisses the dialog itself,
 * so the caller is expected to call dismiss from the callbacks.
 */
package com.sina.sinareader.subscribe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.viewsupport.RoundImageView;
import com.sina.sinavideo.core.cache.ImageLoader;

public final class SubscribeOperateDialog implements View.OnClickListener {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 对话框
     */
    private Dialog dialog;
    /**
     * 父布局
     */
    private View dialogView;
    /**
     * 用户头像
     */
    private RoundImageView portraitView;
    /**
     * 夜间模式头像遮罩
     */
    private RoundImageView portraitCoverView;
    /**
     * 订阅源名称
     */
    private TextView sourceNameView;
    /**
     * 被订阅数量
     */
    private TextView subscribeCountView;
    /**
     * 设置置顶按钮
     */
    private Button setTopButton;
    /**
     * 删除按钮
     */
    private Button deleteButton;
    /**
     * 关闭按钮
     */
    private ImageView closeButton;
    /**
     * 我的订阅
     */
    private MySubscribeWidthArticleModel model;
    /**
     * 操作监听器
     */
    private OnOperateListener operateListener;
    /**
     * 操作监听器
     */
    public static interface OnOperateListener {
        /**
         * Receives the constructor's model, which may be null if null was passed in.
         */
        void onSetTop(MySubscribeWidthArticleModel model);
        void onDelete(MySubscribeWidthArticleModel model);
        /**
         * The close icon reports through this callback only and does not hide the dialog, so the
         * listener must call dismiss.
         */
        void onClose();
    }

    /**
     * The theme is read once here, so a later change to night mode does not restyle an open
     * dialog.
     */
    public SubscribeOperateDialog(Context context, MySubscribeWidthArticleModel model) {
        this.context = context;
        this.model = model;
        // Inflated with no parent because the view becomes the dialog window's content below.
        dialogView = LayoutInflater.from(this.context).inflate(R.layout.view_my_subscribe_operate, null);
        portraitView = (RoundImageView) dialogView.findViewById(R.id.iv_my_subscribe_user_portrait);
        portraitCoverView = (RoundImageView) dialogView.findViewById(R.id.iv_my_subscribe_user_portrait_cover);
        sourceNameView = (TextView) dialogView.findViewById(R.id.tv_my_subscribe_source_name);
        subscribeCountView = (TextView) dialogView.findViewById(R.id.tv_my_subscribe_subscribe_count);
        setTopButton = (Button) dialogView.findViewById(R.id.btn_my_subscribe_set_top);
        deleteButton = (Button) dialogView.findViewById(R.id.btn_my_subscribe_delete);
        closeButton = (ImageView) dialogView.findViewById(R.id.iv_my_subscribe_close_dialog);
        setTopButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        boolean nightMode = SinaReaderApp.getInstance().nightMode;
        if (nightMode) {
            // The cover over the portrait is shown only in night mode and is removed from layout
            // in day mode.
            portraitCoverView.setVisibility(View.VISIBLE);
            dialogView.setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.night_my_subscribe_dialog_bg_color)));
            sourceNameView.setTextColor(this.context.getResources().getColor(R.color.night_my_subscribe_dialog_name_text_color));
            subscribeCountView.setTextColor(this.context.getResources().getColor(R.color.night_my_subscribe_dialog_subscribe_text_color));
            setTopButton.setTextColor(this.context.getResources().getColor(R.color.night_my_subscribe_dialog_btn_text_color));
            deleteButton.setTextColor(this.context.getResources().getColor(R.color.night_my_subscribe_dialog_btn_text_color));
            setTopButton.setBackgroundResource(R.drawable.night_selector_my_subscribe_delete_and_top_btn);
            deleteButton.setBackgroundResource(R.drawable.night_selector_my_subscribe_delete_and_top_btn);
            closeButton.setImageResource(R.drawable.night_icon_close);
        } else {
            portraitCoverView.setVisibility(View.GONE);
            dialogView.setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.my_subscribe_dialog_bg_color)));
            sourceNameView.setTextColor(this.context.getResources().getColor(R.color.my_subscribe_dialog_name_text_color));
            subscribeCountView.setTextColor(this.context.getResources().getColor(R.color.my_subscribe_dialog_subscribe_text_color));
            setTopButton.setTextColor(this.context.getResources().getColor(R.color.my_subscribe_dialog_btn_text_color));
            deleteButton.setTextColor(this.context.getResources().getColor(R.color.my_subscribe_dialog_btn_text_color));
            setTopButton.setBackgroundResource(R.drawable.selector_my_subscribe_delete_and_top_btn);
            deleteButton.setBackgroundResource(R.drawable.selector_my_subscribe_delete_and_top_btn);
            closeButton.setImageResource(R.drawable.icon_close);
        }
        // With a null model, the fields keep the layout's defaults and nothing is loaded.
        if (this.model != null) {
            model = this.model;
            if (model != null) {
                this.model = model;
                String iconUrl = this.model.user_pic;
                if (TextUtils.isEmpty(this.model.user_pic) || this.model.user_pic.contains("http://portrait")) {
                    iconUrl = PictureUrls.getPortraitUrl(this.model.blog_uid);
                }
                ImageLoader.getInstance().display(portraitView, iconUrl, R.drawable.icon_portrait_default, null);
                
                sourceNameView.setText(this.model.user_nick);
                // The raw be_subscribed_num is passed through CommonUtils.addSuffixValue with
                // blog_uid, and the long result is formatted into the subscribed_count string
                // resource.
                long subscribedCount = CommonUtils.addSuffixValue(this.model.blog_uid, this.model.be_subscribed_num);
                subscribeCountView.setText(String.format(this.context.getString(R.string.subscribed_count), subscribedCount));
                // A positive order_code means the item is already on top, so the button offers to
                // cancel that instead.
                if (this.model.order_code > 0) {
                    setTopButton.setText(R.string.common_cancle_set_top);
                } else {
                    setTopButton.setText(R.string.common_set_top);
                }
            }
        }
        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so touching outside does not close the dialog; the key listener below
        // handles Back.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        // 拦截所有按键，返回键时关闭对话框
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Every key is consumed by returning true, so no key reaches the dialog's default
                // handling. Back dismisses the dialog directly without calling onClose.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (SubscribeOperateDialog.this.dialog != null && SubscribeOperateDialog.this.dialog.isShowing()) {
                        SubscribeOperateDialog.this.dialog.dismiss();
                    }
                    return true;
                }
                return true;
            }
        });
    }
    
    public final void show() {
        // The isShowing checks make repeated show or dismiss calls do nothing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    
    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    public final void setOperateListener(OnOperateListener operateListener) {
        this.operateListener = operateListener;
    }

    @Override
    public final void onClick(View v) {
        // Taps are told apart by view id. Set-top and delete only report to the listener and leave
        // the dialog open.
        switch (v.getId()) {
            case R.id.btn_my_subscribe_set_top:
                if (operateListener != null) {
                    operateListener.onSetTop(model);
                }
                break;
            case R.id.btn_my_subscribe_delete:
                if (operateListener != null) {
                    operateListener.onDelete(model);
                }
                break;
            case R.id.iv_my_subscribe_close_dialog:
                if (operateListener != null) {
                    operateListener.onClose();
                }
                break;
        }
    }
}
