// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (sign-in through the
// installed Weibo client): no client is installed here, so, as the SDK does when it cannot reach
// the client, authorising falls back to the web authorisation of the given WeiboAuth.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final WeiboAuth mWeiboAuth;

	/**
	 * The activity is dropped; the SDK's handler needs it to start the Weibo client.
	 */
	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mWeiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeiboAuth.anthorize(listener);
	}

	/**
	 * The client activity is never started, so no activity result belongs to this handler.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
