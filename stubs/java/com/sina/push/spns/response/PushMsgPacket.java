// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.response.PushMsgPacket: a pushed
// message as the client caches it (SinaPushDB): its id and data.
package com.sina.push.spns.response;

public class PushMsgPacket {
	private final String mMsgID;
	private final String mMsgData;

	public PushMsgPacket(String msgID, String msgData) {
		mMsgID = msgID;
		mMsgData = msgData;
	}

	public String getMsgID() {
		return mMsgID;
	}

	public String getMsgData() {
		return mMsgData;
	}
}
