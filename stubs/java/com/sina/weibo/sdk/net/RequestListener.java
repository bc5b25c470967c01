// Stand-in for the Weibo SDK's com.sina.weibo.sdk.net.RequestListener: the answer to a web API
// request (see com.sina.sinareader.share.StatusesAPI).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
