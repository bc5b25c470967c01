// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken: uid, access token and
// expiry time (ms) of a Weibo authorisation.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reads and keeps no refresh token, unlike the SDK's class, which also parses refresh_token.
 */
public class Oauth2AccessToken {
	private String mUid = "";
	private String mAccessToken = "";
	private long mExpiresTime = 0;

	/**
	 * Reads the authorisation reply: "uid", "access_token" and "expires_in" (seconds from now).
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.setUid(bundle.getString("uid"));
			token.setToken(bundle.getString("access_token"));
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
				token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
			}
		}
		return token;
	}

	/**
	 * Valid while a token is held and its expiry lies in the future.
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && mExpiresTime != 0
				&& System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public String getToken() {
		return mAccessToken;
	}

	public void setToken(String token) {
		mAccessToken = token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
