// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuth (web authorisation): there is no
// Weibo login page here, so authorising signs in a local test account and answers the listener,
// on the main thread as the web dialog would, with its uid, a new access token and an expiry in
// the future. The app's own sign-in code then runs against the stand-in web API.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class WeiboAuth {
	/** uid of the local test account. */
	static final String TEST_UID = "1000000001";
	/** Lifetime of a token, in seconds (7 days). */
	static final String EXPIRES_IN = "604800";

	/**
	 * Ignores all its arguments, unlike the SDK.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	/**
	 * The listener's onCancel and onWeiboException are never called here.
	 */
	public void anthorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", TEST_UID);
		values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
