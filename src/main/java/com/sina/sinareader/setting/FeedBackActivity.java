/*
 * Screen where the user types feedback and sends it to the server. The send button trims the text.
 * The text must be non-empty and a network must be available before a request is made. While the
 * request runs the button is disabled. Success shows a toast and closes the screen; failure
 * re-enables the button and shows the error.
 */
package com.sina.sinareader.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.HashMap;

/**
 * 意见反馈：把输入的文字通过 FeedBackParser 对应的请求发给服务器，并提示结果
 */
public class FeedBackActivity extends BaseActivity {

    private EditText mEditText;
    private Button mSendButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void findViewById() {
        mEditText = (EditText) findViewById(R.id.edittext_feedback);
        mSendButton = (Button) findViewById(R.id.btn_feedback_send);
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input that is only whitespace counts as empty and is rejected.
                send(mEditText.getText().toString().trim());
            }
        });
    }

    @Override
    protected void initTitle(TitleBarLayout titleBar) {
        titleBar.setTitle(getString(R.string.feedback_title));
        titleBar.setBackButton(this);
    }

    @Override
    protected boolean registerReceiver() {
        // Returning false means the activity listens for no broadcasts.
        return false;
    }

    private void send(String content) {
        // Empty text is rejected locally, before any network check or request.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showShortText(this, getString(R.string.feedback_empty));
            return;
        }
        // Checked before sending, so an offline user gets an immediate toast instead of a failing
        // request.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.showShortText(this, getString(R.string.network_unavailable));
            return;
        }
        // Disabled so repeated taps cannot send the same feedback twice while a request is
        // pending. Only the failure path enables it again.
        mSendButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        SinaReaderApp.getInstance().getRequestManager().sendFeedback(params,
                new RequestCallback<IBaseModel>() {
                    @Override
                    public void onComplete(int requestId, IBaseModel data) {
                        // On success the screen closes, so the button never needs to be enabled
                        // again.
                        ToastUtil.showShortText(FeedBackActivity.this, getString(R.string.feedback_sent));
                        finish();
                    }

                    @Override
                    public void onFailure(int requestId, RequestError error) {
                        mSendButton.setEnabled(true);
                        // Shows the error's own message when there is one, and otherwise a generic
                        // failure text.
                        ToastUtil.showShortText(FeedBackActivity.this, TextUtils.isEmpty(error.getMessage())
                                ? getString(R.string.feedback_failed) : error.getMessage());
                    }
                });
    }
}
