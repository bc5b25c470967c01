// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.receiver.PacketEvent: carries a
// pushed message.
package com.sina.push.spns.receiver;

import com.sina.push.spns.response.PushDataPacket;

public class PacketEvent implements IEvent<PushDataPacket> {
	private final PushDataPacket mPacket;

	public PacketEvent(PushDataPacket packet) {
		mPacket = packet;
	}

	@Override
	public PushDataPacket getPayload() {
		return mPacket;
	}
}
