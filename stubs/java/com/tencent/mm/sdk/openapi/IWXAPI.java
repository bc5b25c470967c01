// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (made by WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Only handleIntent; the SDK's API also registers the app and sends requests.
 */
public interface IWXAPI {
	/**
	 * Hands the answer carried in the intent to the handler; false when the intent carries none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
