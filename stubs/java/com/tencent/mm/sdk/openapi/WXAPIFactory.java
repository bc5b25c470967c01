// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The API it makes reads
// WeChat's answer from the extras of the intent that opens the app's WXEntryActivity: the int
// extra "_wxapi_baseresp_errcode" becomes a BaseResp handed to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Reads only the error code, while the SDK rebuilds the whole typed answer from
				// the intent.
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
