// Stand-in for the native com.sina.deviceidjnisdk.DeviceId library: a stable device id, the
// 32-character MD5 hex of the device's Android id and the app's package name.
package com.sina.deviceidjnisdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceId {

	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(androidId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
