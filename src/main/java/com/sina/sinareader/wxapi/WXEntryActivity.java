/*
 * Receives WeChat SDK callbacks. onCreate builds the IWXAPI and passes the launch intent to
 * handleIntent, which calls onReq or onResp; onResp shows a toast chosen by the result code and
 * closes the activity.
 */
package com.sina.sinareader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.sinareader.R;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//本类中用来处理微信发送过来的请求和回应,主包名+(.wxapi)的Activity
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",
				false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent just handled when the running instance
		// is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Logger.debug("WXEntryActivity", "onReq --- req.getType() ==== "
				+ req.getType());
		req.getType();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.debug("WXEntryActivity", "onResp --- resp.errCode ==== "
				+ resp.errCode);
		int result = 0;
		// Success, user cancel and auth denied each get their own message; every other code shows
		// the unknown-result text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.share_weixin_errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.share_weixin_errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.share_weixin_errcode_deny;
			break;
		default:
			result = R.string.share_weixin_errcode_unknown;
			break;
		}
		ToastUtil.showShort(WXEntryActivity.this, result);
		// The activity is finished after every response, whatever its code.
		finish();
	}
}
