// Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException: the error handed to
// auth and request listeners; its message is the web API's error reply (or the I/O error).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message constructor, unlike the SDK's class.
	 */
	public WeiboException(String message) {
		super(message);
	}
}
