// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK: no Weibo client is
// installed here, so the API it makes answers false to isWeiboAppInstalled and the app takes its
// web authorisation and web API path.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

/**
 * Ignores context and appKey, unlike the SDK.
 */
public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				return false;
			}
		};
	}
}
