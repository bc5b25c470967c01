// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.PushSystemMethod: keeps the app's
// push settings in the client's own store (PreferenceUtil, SinaPushDB), and on appStart, while the
// push service is enabled, hands the app its push token (registered once, "SPNS" + 32 hex digits,
// then kept) by starting the app's receive service (the receive action, in the app's package)
// with the token in the extra PushMsgRecvService.EXTRA_AID.
package com.sina.push.spns;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.spns.receiver.PushMsgRecvService;
import com.sina.push.spns.utils.LogUtil;
import com.sina.push.spns.utils.PreferenceUtil;

import java.util.Locale;
import java.util.UUID;

public class PushSystemMethod {
	private static PushSystemMethod instance;

	private final Context mContext;

	private PushSystemMethod(Context context) {
		mContext = context;
	}

	public static synchronized PushSystemMethod getInstance(Context context) {
		if (instance == null) {
			instance = new PushSystemMethod(context.getApplicationContext());
		}
		return instance;
	}

	public void initialize(String appId, String packageName, String clientUa, String serviceAction,
			String msgRecvAction, String wm, String from) {
		PreferenceUtil.getInstance(mContext).initialize(appId, packageName,
				Locale.getDefault().getLanguage(), clientUa, serviceAction, msgRecvAction, wm, from);
	}

	public void setCanPushFlag(int flag) {
		PreferenceUtil.getInstance(mContext).setCanPushFlag(String.valueOf(flag));
	}

	public void setPushServiceEnabled(boolean enabled) {
		PreferenceUtil.getInstance(mContext).setPushServiceEnabled(enabled);
	}

	public void appStart() {
		PreferenceUtil prefs = PreferenceUtil.getInstance(mContext);
		if (!prefs.isPushServiceEnabled()) {
			LogUtil.debug("push service disabled, not started");
			return;
		}
		String aid = prefs.getAid();
		if (TextUtils.isEmpty(aid)) {
			aid = "SPNS" + UUID.randomUUID().toString().replace("-", "");
			prefs.setAid(aid);
		}
		Intent intent = new Intent(prefs.getMsgRecvAction());
		intent.setPackage(prefs.getPackageName());
		intent.putExtra(PushMsgRecvService.EXTRA_AID, aid);
		mContext.startService(intent);
	}
}
