// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (sharing through the
// Weibo client).
package com.sina.weibo.sdk.api.share;

/**
 * Declares only isWeiboAppInstalled; the SDK's interface also has methods for registering and
 * sending.
 */
public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();
}
