// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.response.PushDataPacket: a pushed
// message for one app id; its data is the source JSON the app's server pushed.
package com.sina.push.spns.response;

public class PushDataPacket extends PushMsgPacket {
	private final int mAppID;

	public PushDataPacket(String msgID, int appID, String srcJson) {
		super(msgID, srcJson);
		mAppID = appID;
	}

	public String getSrcJson() {
		return getMsgData();
	}

	public int getAppID() {
		return mAppID;
	}
}
