/*
 * Service that receives push events from the SPNS push library. A packet event for this app
 * carries JSON, which is parsed into PushData and passed to PushTokenUploader.dispatchPush. An AID
 * event carries the device token, which is stored through PushTokenUploader.setToken when it looks
 * valid. onBind returns null, so nothing can bind to this service.
 */
package com.sina.sinareader.push;

import android.content.Intent;
import android.os.IBinder;

import com.sina.push.spns.receiver.AidEvent;
import com.sina.push.spns.receiver.IEvent;
import com.sina.push.spns.receiver.PacketEvent;
import com.sina.push.spns.receiver.PushMsgRecvService;
import com.sina.push.spns.response.PushDataPacket;
import com.sina.sinareader.common.util.Logger;

public class SinaSpnsMsgService extends PushMsgRecvService {
	
	@Override
	public void onPush(IEvent<?> event) {
		if (event == null) {
			return;
		}
		// Only non-null packets with source JSON and app ID 6002 are handled; packets for other
		// app IDs are dropped silently.
		if (event instanceof PacketEvent) {
			PushDataPacket packet = (PushDataPacket) event.getPayload();
			if (packet != null && packet.getSrcJson() != null
					&& packet.getAppID() == Integer.parseInt("6002")) {
				try {
					Logger.debug("SinaSpnsMsgService", "onPush == packet.getSrcJson() " + packet.getSrcJson());
					new PushModelParser();
					PushData data = (PushData) PushModelParser.parsePushData(packet.getSrcJson());
					// 处理推送数据
					PushTokenUploader.getInstance().dispatchPush(data);
				} catch (Exception e) {
					// A parse or dispatch failure is logged and swallowed, so one bad payload does
					// not throw out of onPush.
					Logger.errorWithThrowable("SinaSpnsMsgService", "onPush == PacketEvent exception!", e);
					e.printStackTrace();
				}
			}
		} else if (event instanceof AidEvent) {
			String pushToken = (String) event.getPayload();
			Logger.debug("SinaSpnsMsgService", "onPush AidEvent aid : " + pushToken);
			// Only tokens starting with "SPNS" are stored; null or other values are logged and
			// ignored.
			if (pushToken != null && pushToken.startsWith("SPNS")) {
				PushTokenUploader.getInstance().setToken(pushToken);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind.
		return null;
	}
	
}
