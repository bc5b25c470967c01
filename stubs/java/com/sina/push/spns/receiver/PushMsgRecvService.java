// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.receiver.PushMsgRecvService: the
// app's push service extends it. The client (PushSystemMethod, or the stand-in push server or a
// test) starts it with an intent; it turns the intent into an event and calls the app's onPush:
// - extra "aid" (String): the push token, as an AidEvent;
// - extra "packet" (String): the packet's JSON {"appid":<int>, "msgid":<String>, "data":<source
//   JSON, object or string>}, as a PacketEvent. A message id already received is dropped, and so
//   is every packet while the app has set its can-push flag off.
package com.sina.push.spns.receiver;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.spns.response.PushDataPacket;
import com.sina.push.spns.utils.LogUtil;
import com.sina.push.spns.utils.PreferenceUtil;
import com.sina.push.spns.utils.SinaPushDB;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushMsgRecvService extends Service {
	public static final String EXTRA_AID = "aid";
	public static final String EXTRA_PACKET = "packet";

	public abstract void onPush(IEvent<?> event);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_AID)) {
			onPush(new AidEvent(intent.getStringExtra(EXTRA_AID)));
		} else if (intent != null && intent.hasExtra(EXTRA_PACKET)) {
			try {
				JSONObject json = new JSONObject(intent.getStringExtra(EXTRA_PACKET));
				PushDataPacket packet = new PushDataPacket(json.optString("msgid"), json.optInt("appid"),
						json.has("data") ? json.get("data").toString() : null);
				SinaPushDB db = SinaPushDB.getInstance(getApplicationContext());
				if (!PreferenceUtil.getInstance(getApplicationContext()).isPushOpen()) {
					LogUtil.debug("push is off, packet dropped: " + packet.getMsgID());
				} else if (!TextUtils.isEmpty(packet.getMsgID()) && db.isMsgExist(packet.getMsgID())) {
					LogUtil.debug("packet already received: " + packet.getMsgID());
				} else {
					db.insertPushDataWithLimit(packet);
					onPush(new PacketEvent(packet));
				}
			} catch (JSONException e) {
				LogUtil.error("bad packet: " + e);
			}
		}
		return START_NOT_STICKY;
	}
}
