// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.receiver.AidEvent: carries the
// push token (aid) the client registered for this app.
package com.sina.push.spns.receiver;

public class AidEvent implements IEvent<String> {
	private final String mAid;

	public AidEvent(String aid) {
		mAid = aid;
	}

	@Override
	public String getPayload() {
		return mAid;
	}
}
