/*
 * Keeps the push client's settings in one SharedPreferences file and some identity values in the
 * SinaPushDB key-value store, behind a process-wide singleton. Static fields cache values such as
 * app id, package name, user agent, the two intent actions, aid and device ids. After the first
 * successful read, getters return the cached value without touching storage. initialize fills
 * those caches and the file in one commit. Getters for values it did not cache read storage on
 * every call. Values kept in SinaPushDB are read fresh each time, except aid, which is cached.
 */
package com.sina.push.spns.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 
 * SharedPreferences 辅助类
 * 
 */
@SuppressLint("NewApi")
public final class PreferenceUtil {

	/**
	 * Created lazily by getInstance; it keeps the Context of the first caller for the life of the
	 * process.
	 */
	private static PreferenceUtil instance;
	private static String appId;
	private static String packageName = null;
	private static String aid = null;
	/**
	 * Holds "1", "0" or whatever the database last returned; isPushServiceEnabled() refreshes it
	 * on every call.
	 */
	private static String isPushServiceEnabled = null;
	private static final String KEY_APPID = "key.appid";
	public static final String KEY_PACKAGE_NAME = "key.package.name";
	private static final String KEY_CLIENT_UA = "key.client.ua";
	public static final String KEY_LANG = "key.lang";
	private static final String KEY_WM = "key.wm";
	private static final String KEY_FROM = "key.from";

	private static final String KEY_SERVICE_ACTION = "key.service.action";
	private static final String KEY_MSG_RECEIVER_ACTION = "key.msg.receiver.action";
	private static final String KEY_CLIENT_LOGGABLE = "key.client.loggable";
	
	public static final String PREFERENCES_NAME = "sina_push_spns_pref";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_C = "key.weibo.c";
	public static final String KEY_S = "key.weibo.s";
	public static final String KEY_CAN_PUSH = "key.can.push";
	public static final String KEY_UID = "key.uid";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_PUSH_SERVICE_ENABLED = "key.push.service.enabled";
	public static final String LAST_CHECK_LOGGABLE_ANCHOR = "key.last.check.loggable.time";
	public static final String LAST_UPLOAD_LOG_ANCHOR = "key.last.upload.log.time";
	private static final String KEY_NET_TRAFFIC_UPLOAD = "key.net.traffic.upload";
	private static final String KEY_NET_TRAFFIC_DOWNLOAD = "key.net.traffic.download";

	private SharedPreferences mPreference;
	private static String serviceAction = null;
	private static String msgReceiverAction = null;
	private Context mContext;
	private static String client_ua = null;

	private static String device_imei = null;
	private static String device_mac = null;
	private static String device_serial = null;

	@SuppressWarnings("deprecation")
	private PreferenceUtil(Context context) {
		// Above Gingerbread the file opens with MODE_MULTI_PROCESS so writes from other processes
		// are reloaded; several getters below reopen the same file through mContext with
		// MODE_PRIVATE instead of using mPreference.
		mPreference = context.getSharedPreferences(PREFERENCES_NAME,
				Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; the context argument of
	 * every later call is ignored.
	 */
	public static synchronized PreferenceUtil getInstance(Context context) {
		if (instance == null)
			instance = new PreferenceUtil(context);
		return instance;
	}

	/**
	 * commit() writes synchronously before returning; a null value removes the key, so a later get
	 * returns null.
	 */
	public final void put(String key, String value) {
		SharedPreferences.Editor mEditor = mPreference.edit();
		mEditor.putString(key, value);
		mEditor.commit();
	}

	public final String get(String key) {
		// Returns null when the key was never stored.
		return mPreference.getString(key, null);
	}

	public final long getLong(String key) {
		return mPreference.getLong(key, 0);
	}

	public final void putLong(String key, long value) {
		SharedPreferences.Editor mEditor = mPreference.edit();
		mEditor.putLong(key, value);
		mEditor.commit();
	}

	public final void putInt(String key, int value) {
		SharedPreferences.Editor mEditor = mPreference.edit();
		mEditor.putInt(key, value);
		mEditor.commit();
	}

	/**
	 * Writes all eight values through one editor and a single commit; lang, wm and from are stored
	 * only, while the other five also refresh the static caches.
	 */
	public final void initialize(String appid, String packageName,
			String lang, String client_ua, String send_action,
			String recv_action, String wm, String from) {
		SharedPreferences.Editor mEditor = mPreference.edit();

		appId = appid;
		mEditor.putString(KEY_APPID, appId);
		
		PreferenceUtil.packageName = packageName;
		mEditor.putString(KEY_PACKAGE_NAME, PreferenceUtil.packageName);
		mEditor.putString(KEY_LANG, lang);
		
		PreferenceUtil.client_ua = client_ua;
		mEditor.putString(KEY_CLIENT_UA, PreferenceUtil.client_ua);
		
		serviceAction = send_action;
		mEditor.putString(KEY_SERVICE_ACTION, serviceAction);
		
		msgReceiverAction = recv_action;
		mEditor.putString(KEY_MSG_RECEIVER_ACTION, msgReceiverAction);
		
		mEditor.putString(KEY_WM, wm);
		mEditor.putString(KEY_FROM, from);
		
		mEditor.commit();
	}

	/**
	 * @return true为打开，false为关闭
	 */
	public final boolean isPushOpen() {

		// The flag defaults to "1" when absent, so push counts as open until setCanPushFlag stores
		// another value; "0" or any other string means closed.
		String open = getCanPushFlag();
		if(open.equals("1")){
			return true;
		} else {
			return false;
		}

	}

	public final void setCanPushFlag(String val) {
		put(KEY_CAN_PUSH, val);
	}
	
	public final String getCanPushFlag() {
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_CAN_PUSH, "1");
	}

	/**
	 * The flag goes to SinaPushDB as "1" or "0", not to the preferences file.
	 */
	public final void setPushServiceEnabled(boolean value) {

		if(value){
			isPushServiceEnabled = "1";
		}else{
			isPushServiceEnabled = "0";
		}
		SinaPushDB.getInstance(mContext).updateValueByKey("key.is.pushservice.enable", isPushServiceEnabled);
		LogUtil.debug("set PreferenceUtil.isPushServiceEnabled===============" + isPushServiceEnabled);

	}

	public final boolean isPushServiceEnabled() {

		isPushServiceEnabled = SinaPushDB.getInstance(mContext).getValueByKey(
				"key.is.pushservice.enable");
		LogUtil.debug("get PreferenceUtil.isPushServiceEnabled===============" + isPushServiceEnabled);
		// Any value other than "1", including a missing entry, reads as disabled.
		if ("1".equals(isPushServiceEnabled)) {
			return true;
		}
		return false;
	}

	public final boolean isGdidExist() {
		
		String gdid = getGdid();
		// Both null and an empty string count as no gdid.
		if(TextUtils.isEmpty(gdid)){
			return false;
		} else {
			return true;
		}
		
	}
	
	public final String getGdid() {

		return SinaPushDB.getInstance(mContext).getValueByKey(KEY_GDID);
	}
	
	public final void setGdid(String gdid) {
		
		// Null or empty input is ignored, so an existing gdid is never overwritten with an empty
		// value.
		if(!TextUtils.isEmpty(gdid)){
			SinaPushDB.getInstance(mContext).updateValueByKey(KEY_GDID, gdid);
		}
	}
	
	public final String getAppId() {
		// Once loaded, even an empty string default stays cached, because only null triggers a
		// reload.
		if (appId == null) {
			SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			appId = pref.getString(KEY_APPID, "");
		}
		return appId;
	}
	
	public final void setGsid(String gsid) {
		
		// As with gdid, empty input leaves the stored gsid unchanged.
		if(!TextUtils.isEmpty(gsid)){
			SinaPushDB.getInstance(mContext).updateValueByKey(KEY_GSID, gsid);
		}
	}
	
	public final String getGsid() {

		return SinaPushDB.getInstance(mContext).getValueByKey(KEY_GSID);
	}
	
	public final void setUid(String uid) {
		
		if(!TextUtils.isEmpty(uid)){
			SinaPushDB.getInstance(mContext).updateValueByKey(KEY_UID, uid);
		}
	}
	
	/**
	 * Returns 0 when the stored uid is missing, empty or not a number; for example "12ab" throws
	 * NumberFormatException, which is logged, and 0 is returned.
	 */
	public final long getUid() {

		long uid = 0;
		try {
			String storedUid = SinaPushDB.getInstance(mContext).getValueByKey(KEY_UID);
			if(!TextUtils.isEmpty(storedUid)){
				uid = Long.parseLong(storedUid);
			}
		} catch (NumberFormatException e) {
			LogUtil.error("parse uid error");
		}
		return uid;
	}
	
	public final boolean isUserExisted(){
		
		// 不在日志中输出 gsid 本身
		LogUtil.debug("isUserExisted gsid empty = " + TextUtils.isEmpty(instance.getGsid()));
		LogUtil.debug("isUserExisted uid = " + instance.getUid());
		boolean flag = false;
		// Uses the static instance, which is the same object as this; a user exists only with a
		// non-empty gsid and a uid above 0, so a stored "0" or a negative uid reads as no user.
		if(!TextUtils.isEmpty(instance.getGsid()) && instance.getUid() > 0){
			flag = true;
		}
		return flag;
	}
	
	public final String getC() {

		// C and S are read under their public keys with "" as the default; this class has no
		// setter for them, so they are written through put().
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_C, "");
	}
	public final String getS() {

		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_S, "");
	}

	public final String getPackageName() {
		// 为空时从 SharedPreferences 重新读取
		if (TextUtils.isEmpty(packageName)) {
			packageName = mPreference.getString(KEY_PACKAGE_NAME, "");
		}
		return packageName;
	}

	public final String getClient_ua() {
		// 为空时从 SharedPreferences 重新读取
		if (TextUtils.isEmpty(client_ua)) {
			client_ua = mPreference.getString(KEY_CLIENT_UA, "");
		}
		return client_ua;
	}
	
	public final String getLang() {
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_LANG, null);
	}

	// 获取手机IMEI设备号
	public final String getDevice_imei() {
		// Only a non-empty id is kept; if getDeviceId returns null or "", the lookup repeats on
		// the next call.
		if (TextUtils.isEmpty(device_imei)) {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			device_imei = tm.getDeviceId();
		}
		return device_imei;
	}
	
	//获取序列号
	public final String getDevice_serial(){
		if (TextUtils.isEmpty(device_serial)) {
			// Same retry rule as the IMEI: an empty serial is fetched again next time.
			device_serial = SinaPushUtil.getDeviceSerial(mContext);
		}
		return device_serial;
	}
	
	// mac地址
	public final String getDevice_Mac() {
		if (TextUtils.isEmpty(device_mac)) {
			WifiManager wifi = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWifiInfo = wifi.getConnectionInfo();
			// With no connection info, device_mac stays null and the next call queries WifiManager
			// again.
			if (mWifiInfo != null) {
				device_mac = mWifiInfo.getMacAddress();
			}
		}
		return device_mac;
	}

	public final String getServiceAction() {
		// Falls back to the value saved by initialize, or "" if none; an empty result is looked up
		// again on each call.
		if (TextUtils.isEmpty(serviceAction)) {
			serviceAction = mPreference.getString(KEY_SERVICE_ACTION, "");
		}
		return serviceAction;
	}

	public final String getMsgRecvAction() {
		if (TextUtils.isEmpty(msgReceiverAction)) {
			msgReceiverAction = mPreference.getString(
					KEY_MSG_RECEIVER_ACTION, "");
		}
		return msgReceiverAction;
	}

	public final void putPackageAppID(String packageName, int appid) {
		// The package name itself is the preference key, so each package maps to its app id as a
		// decimal string in the shared file.
		put(packageName, String.valueOf(appid));
	}

	public final String getAppIDByPackage(String packageName) {
		// Returns null for a package that was never registered through putPackageAppID.
		return get(packageName);
	}

	public final String getRunningAppID(Context context) {
		// Looks up the app id stored under the package name that SinaPushUtil reports as running.
		String packagename = SinaPushUtil.getRunningPacketName(context);
		return get(packagename);
	}
	
	public final boolean isClientLoggable(){
		// Defaults to false when never set.
		return mContext.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(
				KEY_CLIENT_LOGGABLE, false);
	}
	
	public final void setClientLoggable(boolean val){
		SharedPreferences.Editor mEditor = mPreference.edit();
		mEditor.putBoolean(KEY_CLIENT_LOGGABLE, val);
		mEditor.commit();
	}
	
	public final String getWM() {
		return mPreference.getString(KEY_WM, "");
	}
	
	public final String getFROM() {
		return mPreference.getString(KEY_FROM, "");
	}
	
	public final void setAid(String aid){
		// The cache is updated even for empty input, but the database only for non-empty input;
		// setAid("") therefore makes the next getAid reload the stored aid.
		PreferenceUtil.aid = aid;
		if(!TextUtils.isEmpty(aid)){
			SinaPushDB.getInstance(mContext).updateValueByKey("key.aid", aid);
		}
	}
	public final String getAid(){
		if(TextUtils.isEmpty(aid)){
			aid = SinaPushDB.getInstance(mContext).getValueByKey("key.aid");
		}
		return aid;
	}
	public final boolean isNeedReportAid(){
		// "1" means the aid still needs reporting; setNeedReportAid stores the string as given.
		return SinaPushDB.getInstance(mContext).getValueByKey("key.need.report.aid").equals("1");
	}
	public final void setNeedReportAid(String needReportAid){
		SinaPushDB.getInstance(mContext).updateValueByKey("key.need.report.aid", needReportAid);
	}
	
	public final void setConnectionType(int type){
		try {
			// Failures are printed and swallowed, so a failed write leaves the previous type in
			// place.
			SinaPushDB.getInstance(mContext).updateValueByKey("key.connection.type", String.valueOf(type));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final int getConnectionType(){
		// Defaults to 1; a missing or non-numeric stored value makes parseInt throw, and the catch
		// keeps 1.
		int type = 1;
		try {
			type = Integer.parseInt(SinaPushDB.getInstance(mContext).getValueByKey("key.connection.type"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * 记录网络流量用的
	 * @param traffic 上传流量
	 */
	public final void setNetTrafficUpload(long traffic){
		// Each call overwrites the stored counter rather than adding to it; the getters return 0
		// until a value has been written.
		putLong(KEY_NET_TRAFFIC_UPLOAD, traffic);
	}
	public final void setNetTrafficDownload(long traffic){
		putLong(KEY_NET_TRAFFIC_DOWNLOAD, traffic);
	}
	public final long getNetTrafficUpload(){
		return mContext.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(KEY_NET_TRAFFIC_UPLOAD, 0);
	}
	public final long getNetTrafficDownload(){
		return mContext.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(KEY_NET_TRAFFIC_DOWNLOAD, 0);
	}
}
