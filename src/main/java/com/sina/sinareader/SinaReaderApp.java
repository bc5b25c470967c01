/*
 * Application object that builds the shared services once per app start and exposes them through
 * public fields and getters reached via the static instance. onCreate does its full work only in
 * the main process: it reads settings, resolves the device id, channel and account, and opens that
 * account's database. It then starts statistics, cookies, startup tasks, push and crash handling.
 * Finally it either builds default data on a worker thread for a fresh install or checks whether
 * server init data is still owed. Network changes arrive through the event bus at onReceive, which
 * schedules or cancels delayed runnables on the main handler, and requestInitData retries a failed
 * init once before broadcasting failure.
 */
package com.sina.sinareader;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.sina.deviceidjnisdk.DeviceId;
import com.sina.push.spns.PushSystemMethod;
import app.crash.CrashUploader;
import app.report.LogManager;
import app.report.StatOptions;
import com.sina.sinareader.article.ArticleDetailManager;
import com.sina.sinareader.article.ArticleStorage;
import com.sina.sinareader.autodownload.ScheduleDownloadDao;
import com.sina.sinareader.autodownload.ScheduledTaskReceiver;
import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.DatabaseInitializer;
import com.sina.sinareader.common.SettingPrefs;
import com.sina.sinareader.common.blogapi.BlogApi;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.database.CommonDbHelper;
import com.sina.sinareader.common.database.GuestDbHelper;
import com.sina.sinareader.common.database.UserDbHelper;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.model.NewAppInfo;
import com.sina.sinareader.common.receiver.ScreenStateReceiver;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.CrashHandler;
import com.sina.sinareader.common.util.DeviceUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.util.WorkerThread;
import com.sina.sinareader.favourite.FavouriteManager;
import com.sina.sinareader.guesslove.GuessLoveCache;
import com.sina.sinareader.login.AccountLoginManager;
import com.sina.sinareader.login.CookieDBManager;
import com.sina.sinareader.push.PushAlertManager;
import com.sina.sinareader.push.PushConstants;
import com.sina.sinareader.push.PushLocalModel;
import com.sina.sinareader.push.PushLocalType;
import com.sina.sinareader.push.PushTokenUploader;
import com.sina.sinareader.subject.ArticleListOfSubjectDao;
import com.sina.sinareader.subject.SubjectDao;
import com.sina.sinareader.subject.SubjectSubscribeLoader;
import com.sina.sinareader.subscribe.MySubscribeArticleStore;
import com.sina.sinareader.subscribe.MySubscribeOrderStore;
import com.sina.sinareader.subscribe.SubscribeArticleStore;
import com.sina.sinareader.subscribe.SubscribeCategoryCache;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinareader.subscribe.SubscribeSourceStore;
import com.sina.sinareader.subscribe.SubscribeSourceSync;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.core.http.HttpHandlerImpl;
import com.sina.sinavideo.util.MetaDataUtils;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.util.AppVersionUtil;
import com.sina.sinavideo.util.ProcessUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Implements the event-bus receiver interface so onCreate can register this object for
 * network-state broadcasts, which are handled in onReceive.
 */
public class SinaReaderApp extends BaseApplication implements BroadcastHelper.ActionReceiver {
	
	private final String logTag = "SinaApp";
	
	/**
	 * Assigned in onCreate only in the main process; in any other process it stays null, so
	 * getInstance returns null there.
	 */
	public static SinaReaderApp instance;
	
	/**
	 * Created in every process, before the process check, and shared by the image loader, BlogApi
	 * and syncCookies.
	 */
	private HttpHandlerImpl httpClient;
	private Handler mainHandler;
	public String deviceId;
	/**
	 * Default channel; onCreate replaces it with the manifest meta-data value and falls back to
	 * this same value when that is empty.
	 */
	public String channel = "615_1";

	// 接口请求类
	private BlogApi requestManager;

	private BroadcastHelper eventBus;
	
	public BroadcastReceiver netStateReceiver;

	/** 数据库管理类 **/
	public CommonDbHelper cacheManager;
	public GuestDbHelper guestDb;
	public UserDbHelper userDb;

	/** 数据加载类 **/
	public SubscribeManager guestSubscribeManager;
	public AccountLoginManager loginManager;
	public ArticleStorage articleManager;
	public SubjectDao subjectManager;
	public SubscribeCategoryCache subscribeManager;
	public MySubscribeArticleStore subscribeSyncManager;
	public FavouriteManager favouriteManager;
	public ArticleDetailManager articleDetailManager;
	public SubscribeSourceStore recommendManager;
	public SubscribeSourceSync pushSubscribeManager;
	public SubjectSubscribeLoader subjectFetcher;
	public ScheduleDownloadDao autoDownloadManager;
	public GuessLoveCache guessLoveCache;

	/** 数据缓存类 **/
	public ArticleListOfSubjectDao subjectCache;
	public SubscribeArticleStore subscribeCache;
	public MySubscribeOrderStore subscribeRefresher;
	public SettingPrefs settings;
	public AppStartupLoader startupTasks;

	public int screenWidth;
	public int screenHeight;
	public String versionCode;

	public boolean isFirstRun;
	public boolean autoloadSubscribeArticle;
	public boolean autoDownloadFavArticle;
	public boolean pictureLoadOnlyWifi;
	/**
	 * Allows one automatic retry in requestInitData's failure callback; the retry runnable clears
	 * it.
	 */
	public boolean retryInit = true;
	public boolean startupFlag = true;
	public boolean syncEnabled = true;
	/**
	 * Set true by the delayed runnables posted while offline; onReceive sets it back to false when
	 * extra 4 arrives.
	 */
	public boolean subscribeUiVisible = false;

	/** 夜间模式 **/
	public boolean nightMode = false;

	public NewAppInfo newAppInfo = null;
	public Account account;
	public AppConfig appConfig;
	public boolean firstLaunch;
	public boolean useGuestAccount = true;
	/**
	 * False only while a fresh install's default data is being built; volatile because a
	 * WorkerThread callback writes it.
	 */
	public volatile boolean appReady = false;
	/**
	 * Whether server init data has been fetched for this account; set in onCreate from settings
	 * and later by requestInitData's callbacks.
	 */
	public volatile boolean userDataLoaded = false;

	public boolean pushSwitch = false;
	/**
	 * 初始化请求id
	 */
	public volatile int initRequestId = -1;
	public volatile int requestId = -1;

	/**
	 * Trim levels from ComponentCallbacks2 exist from API 14; only TRIM_MEMORY_UI_HIDDEN is acted
	 * on, and only by logging.
	 */
	@TargetApi(14)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
			Logger.error("SinaApp", "sinareader app memory ui hidden");
			break;

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // The HTTP client and image loader are set up before the process check, so secondary
        // processes get them too, while everything below runs only in the process whose name
        // equals the package name.
        httpClient = new HttpHandlerImpl(this){};
        ImageLoader.create(this, httpClient);
		String currentProcess = ProcessUtils.getProcessName(this);
		if (!getPackageName().equals(currentProcess)) {
			return;
		}
		long start = System.currentTimeMillis();
		// Assigned before the helpers below, several of which are handed instance.
		instance = this;
		
		mainHandler = new Handler();

		screenWidth = ScreenUtils.getInstance(this).getScreenWidth();
		screenHeight = ScreenUtils.getInstance(this).getHeight();
		versionCode = DeviceUtils.getVersionCodeText(this);
		requestManager = new BlogApi(httpClient, this);
		eventBus = new BroadcastHelper(this);
		// settings and loginManager must exist before loadAccount runs further down, because it
		// reads the last login uid from settings and loads the account through loginManager.
		settings = new SettingPrefs(instance);
		appConfig = new AppConfig(instance);
		cacheManager = CommonDbHelper.getInstance(instance);
		loginManager = new AccountLoginManager();

		autoloadSubscribeArticle = settings.isAutoloadSubscribeArticle();
		pictureLoadOnlyWifi = settings.isPictureLoadOnlyWifi();
		// Offline at start: subscribeUiTask will mark the subscription UI visible and broadcast
		// after 60 seconds unless onReceive removes it first.
		if(!NetworkUtils.isNetworkAvailable(this)){
			
			mainHandler.postDelayed(subscribeUiTask, 60000);
		}
		
		pushSwitch = settings.isShowSubscribeCenterUpdateFlag();
		// View mode 2 means night mode, the same test setNightMode uses.
		nightMode = settings.getViewModeSwitch() == 2;
		deviceId = settings.getAppDeviceId();
		// The device id is computed once and persisted, so later launches reuse the stored value.
		if (TextUtils.isEmpty(deviceId)){
			deviceId = DeviceId.getDeviceId(instance);
			settings.setAppDeviceId(deviceId);
		}
		Logger.debug(logTag, "DeviceId : " + deviceId);
		channel = MetaDataUtils.getMetaData(this, "channel");
		if (TextUtils.isEmpty(channel)){
			channel = "615_1";
		}
		Logger.debug(logTag, "ChannelData : " + channel);
		// Passing null makes loadAccount fall back to the last login uid; it also opens the
		// database matching the resulting account.
		loadAccount(null);

		articleManager = new ArticleStorage();
		subjectManager = new SubjectDao();
		subscribeSyncManager = new MySubscribeArticleStore();
		// 猜你喜欢
		guessLoveCache = new GuessLoveCache();
		favouriteManager = new FavouriteManager();
		articleDetailManager = new ArticleDetailManager();
		subscribeManager = new SubscribeCategoryCache();
		recommendManager = new SubscribeSourceStore();
		guestSubscribeManager = new SubscribeManager();
		pushSubscribeManager = new SubscribeSourceSync();
		subjectCache = new ArticleListOfSubjectDao();
		subjectFetcher = new SubjectSubscribeLoader();
		subscribeCache = new SubscribeArticleStore();
		subscribeRefresher = new MySubscribeOrderStore();
		autoDownloadManager = new ScheduleDownloadDao();

		//日记统计初始化
		{
			MobclickAgent.openActivityDurationTrack(false);
			StatOptions options = new StatOptions(this);
			options.setDbName("sinareaderLog.db");
			options.setAppKey("YOUR_STAT_APP_KEY");
			options.setFrom("8112315000");
			options.setWm("xytx02");
			options.setChannel(channel);
			options.setDebugEnabled(Boolean.valueOf(true));
			LogManager.init(options);
			LogManager.onLaunchApp();
			new CrashUploader().upload();
			
			// requestDau reads account, channel and deviceId, so it has to follow loadAccount and
			// the channel lookup.
			requestDau();
		}
		
		// Restores the cookies persisted for the loaded account into the HTTP client; for an
		// account with an empty uid nothing changes.
		syncCookies(account.uid);

		initStartupTasks();
		subscribeManager.requestCategories();

		//推送sdk初始化
		{
			PushTokenUploader.getInstance().init(this, requestManager);
			pushSystem = PushSystemMethod.getInstance(this.getApplicationContext());
			// The whole push setup, including setPushEnabled, runs only when a push instance was
			// obtained, because setPushEnabled calls pushSystem directly.
			if(null != pushSystem){
				pushSystem.initialize("YOUR_PUSH_APP_ID", this.getPackageName(), android.os.Build.VERSION.RELEASE + " " + android.os.Build.MODEL
						+ " " + android.os.Build.VERSION.SDK_INT + "_reader_"
						+ DeviceUtils.getAppVersion(instance),
						"sina.push.spns.action.service.6002", "sina.push.spns.action.msgreceive.6002",
						PushConstants.channelId, PushConstants.appId);
				boolean on = settings.isPushServiceEnabled();
				this.setPushEnabled(on);
				pushSystem.appStart();
			}
		}
		// Storage root is the parent of the article body directory; crash logs go into its crash
		// subfolder and the launcher icon copy into the root itself.
		final String storageRoot = articleManager.articleBodyDir.getParentFile().getAbsolutePath();
		CrashHandler.installCrashHandler(storageRoot + "/crash", DeviceUtils.getVersionCode(this));

		ScheduledTaskReceiver.scheduleNextRun();
		CallLazyUserReceiver.scheduleCallBack();
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenStateReceiver(), screenFilter);

		// An empty set of stored subscription categories is taken as a fresh install.
		boolean isNewInstall = SubscribeCategoryCache.countCategories() > 0 ? false : true;
		if (isNewInstall) {
			firstLaunch = true;
			// A fresh install is not a version change: LaunchActivity then leads to the category picker.
			getSharedPreferences("channel", MODE_PRIVATE).edit().putString("apk_version", AppVersionUtil.getVersionName(this)).commit();
			appReady = false;

			// On a fresh install the default database and the icon are prepared on a worker
			// thread; appReady stays false until onComplete sets it.
			WorkerThread task = new WorkerThread(new WorkerThread.WorkerCallback() {

				@Override
				public void onStart() {
					DatabaseInitializer.migrateSubscribeCategories();
					DatabaseInitializer.copyDefaultDatabase();

					File appIcon = new File(storageRoot, "app_icon.png");
					try {
						// A failed icon copy is logged and swallowed, so onStart still returns
						// normally.
						CommonUtils.copyStream(getAssets().open("icon_launcher.png"), appIcon);
					} catch (IOException e) {
						Logger.errorWithThrowable(logTag, "copy icon file", e);
						e.printStackTrace();
					}
				}

				@Override
				public void onComplete() {
					appReady = true;
					// Listeners waiting for default data receive build_default_data_action once
					// appReady is true.
					getEventBus().send("build_default_data_action", 0);

					userDataLoaded = settings.isInitAppFromServer();
					// Server init data is requested only when it is not yet loaded and the account
					// has a non-empty uid.
					if (!userDataLoaded && !TextUtils.isEmpty(account.uid)) {
						requestInitData();
					}
				}
			});
			task.start();

		} else {
			firstLaunch = false;
			appReady = true;
			
			// If the init flag was never stored, the data counts as loaded and no request is made;
			// otherwise the stored flag decides, as in the fresh-install path.
			if (settings.hasInitAppFromServer()) {
				userDataLoaded = settings.isInitAppFromServer();
				if (!userDataLoaded && !TextUtils.isEmpty(account.uid)) {
					requestInitData();
				}
			} else {
				userDataLoaded = true;
			}
		}
		
		
		// For a logged-in account whose guest subscriptions have not yet been synced for this uid,
		// the guest database's subscriptions are sent on a worker thread.
		if (!account.isGuest() && !settings.isAddSynSubscribe(account.uid)) {
			if (!TextUtils.isEmpty(account.uid)) {
			WorkerThread task = new WorkerThread(new WorkerThread.WorkerCallback() {
				
				@Override
				public void onStart() {
					try {
		             	// This local guestDb shadows the field; it is closed in finally even when
		             	// loading or the request throws, and any exception is only printed.
		             	GuestDbHelper guestDb = GuestDbHelper.getInstance(getInstance());
		             	try {
		             		SQLiteDatabase db = guestDb.getWritableDb();
		             		ArrayList list = (ArrayList) SubscribeManager.loadAllSubscribed(db);
		             		// An empty guest list sends no request; otherwise the whole list goes
		             		// to requestSubscribe with argument 1.
		             		if (!list.isEmpty()) {
		             			Logger.debug("SinaApp", "get guest subList size " + list.size() + ", befource sync data !!");
		             			getInstance().guestSubscribeManager.requestSubscribe(list, 1);
		             		}
		             	} finally {
		             			if(guestDb != null) {
		             				guestDb.close();
		             				}
		             	}
		             	
		             } catch(Exception e) {
		             	e.printStackTrace();
		             }
				}
				
				@Override
				public void onComplete() {
					
				}
			});
			task.start();
			}
		}
		
		// The receiver forwards net_state_change_action events from the event bus to onReceive.
		netStateReceiver = eventBus.createReceiver(this);
		IntentFilter it = new IntentFilter();
		it.addAction("net_state_change_action");
		eventBus.register(netStateReceiver, it);
		// This second offline timer only sets subscribeUiVisible, without broadcasting; being
		// anonymous, it is not among the runnables onReceive removes.
		if(!NetworkUtils.isNetworkAvailable(this)){
			
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					subscribeUiVisible = true;
				}
			}, 60000);
		}
		
		long end = System.currentTimeMillis();
		Logger.debug(logTag, "SinaReaderApp onCreate End, Use Time: " + (end - start));
	}

	/**
	 * The can-push flag (1 on, 0 off) and the service switch follow the same boolean; pushSystem
	 * must already be assigned, as it is on the path through onCreate.
	 */
	public final void setPushEnabled(boolean on){
		this.pushSystem.setCanPushFlag(on ? 1 : 0);
		this.pushSystem.setPushServiceEnabled(on);
	}
	
	/**
	 * A non-empty loginUid wins, otherwise the last login uid from settings. With no uid, the
	 * current account is kept as a guest, or a new Account is made if none exists yet; a uid that
	 * loginManager cannot load also falls back to a new guest Account. Either way switchDatabase
	 * then opens the matching database.
	 */
	public final void loadAccount(String loginUid) {
		String accountUid = loginUid;
		if (TextUtils.isEmpty(accountUid)) {
			accountUid = settings.getAccountLastLoginUid();
		}

		if (TextUtils.isEmpty(accountUid)) {
			useGuestAccount = true;
			if (account == null) {
				account = new Account();
			}
		} else {
			account = loginManager.loadAccount(accountUid);
			if (account != null) {
				useGuestAccount = false;

			} else {
				useGuestAccount = true;
				account = new Account();
			}
		}
		switchDatabase(account);
	}

	/**
	 * Synchronized so two account switches cannot interleave closing and opening. Both open
	 * databases are closed first, then exactly one is opened: the guest helper for guests, or a
	 * per-user database named sina_blog_ plus the uid, so uid 123 gives sina_blog_123.
	 */
	synchronized void switchDatabase(Account info) {
		// 关闭已打开的游客数据库
		if(guestDb !=null){
			Logger.debug(logTag, "guest db close " + guestDb);
			guestDb.close();
			guestDb = null;
		}
		
		// 切换用户前，关闭当前用户数据库
		if (userDb != null) {
			Logger.debug(logTag, "user db close  " + userDb);
			userDb.close();
			userDb = null;
		}

		if (info.isGuest) {
			guestDb = GuestDbHelper.getInstance(instance);
			Logger.info(logTag, "init guest db " + guestDb);
		} else {
			userDb = new UserDbHelper(instance, "sina_blog_" + info.uid);
			Logger.info(logTag, "init user db " + userDb);
		}
	}

	/**
	 * Builds a fresh cookie store from the cookies persisted for this uid and replaces the
	 * client's store with it; an empty uid leaves the current store in place.
	 */
	public final void syncCookies(String mLoginSuid) {
		if (!TextUtils.isEmpty(mLoginSuid)) {
			List<Cookie> cookies = CookieDBManager.getInstance().getCookies(mLoginSuid);
			CookieStore cookieStore = new BasicCookieStore();
			for (Cookie cookie : cookies) {
				cookieStore.addCookie(cookie);
			}
			httpClient.setCookieStore(cookieStore);
		}
	}

	/**
	 * Sends the report through BlogApi.reportDau; both callbacks are empty, so a failure is
	 * neither retried nor logged.
	 */
	public final void requestDau() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("chwm",channel);
		params.put("wm", "xytx02");
		params.put("from","8112315000");
		// Both branches set ssouid and vsuid, so the server receives the same keys whether the
		// account is a guest or not.
		if (!account.isGuest) {
			// 登录用户 stdUid 传入 ssouid
			params.put("ssouid", account.uid);
			// visit_uid 传入 vsuid
			params.put("vsuid", getVisitorId());
		} else {
			// 非登录用户 ssouid 传空字符串
			params.put("ssouid", "");
			// vsuid 传入当前用户的uid
			params.put("vsuid", account.uid);
		}
		params.put("uid", deviceId);
		String OS_Version = android.os.Build.VERSION.RELEASE;
		Logger.debug(logTag, "requestDau OS_Version: " + OS_Version);
		params.put("sysversion", OS_Version);
		requestManager.reportDau(params, new RequestCallback() {

			@Override
			public void onFailure(int requestId, RequestError error) {
			}

			@Override
			public void onComplete(int requestId, Object data) {
			}

		});
	}

	/**
	 * The loader is created once and reused; each call, including reruns from initTask, repeats
	 * all five loads in this order with the current useGuestAccount.
	 */
	private void initStartupTasks() {
		if (startupTasks == null) {
			startupTasks = new AppStartupLoader();
		}
		startupTasks.loadHtmlTemplate();
		startupTasks.loadAppConfig();
		startupTasks.initGuestAccount(useGuestAccount);
		startupTasks.checkAppUpdate();
		startupTasks.loadLaunchBackground();
	}

	public static SinaReaderApp getInstance() {
		return instance;
	}

	public final HttpHandlerImpl getHttpClient() {
		return httpClient;
	}

	public final BroadcastHelper getEventBus() {
		return eventBus;
	}

	public final BlogApi getRequestManager() {
		return requestManager;
	}

	public final String getAppDeviceId() {
		return deviceId;
	}
	
	private String visitorId;
	/**
	 * Fetched lazily from loginManager and cached; while the value stays empty, each call asks
	 * loginManager again. setVisitorId replaces the cached value.
	 */
	public final String getVisitorId() {
		if(TextUtils.isEmpty(visitorId) && loginManager != null){
			visitorId = loginManager.getGuestUid();
		}
		return visitorId;
	}
	
	public final void setVisitorId(String visitorId) {
		this.visitorId = visitorId;
	}

	public final Handler getMainHandler() {
		return mainHandler;
	}
	
	private PushSystemMethod pushSystem = null;
	
	@Override
	public void onReceive(String action, int extra, Bundle args) {
			if ("net_state_change_action".equals(action)) {
				switch (extra) {
				case 4:
				
				
					if(TextUtils.isEmpty(account.uid)){
						// Removing before posting keeps at most one pending initTask however often
						// extra 4 arrives.
						mainHandler.removeCallbacks(initTask);
						mainHandler.postDelayed(initTask, 1500);
					}
					//最新订阅
					mainHandler.removeCallbacks(subscribeUiTask);
					//猜你喜欢启动
					mainHandler.removeCallbacks(dailyGuessLoveTask);
					subscribeUiVisible = false;
					eventBus.send("my_subscribe_ui_state_changed_action", 8);
					break;

				case 5:
					
					mainHandler.postDelayed(subscribeUiTask, 60000);
					//开始启动猜你喜欢
					mainHandler.postDelayed(dailyGuessLoveTask, 300000);
					
					break;
				}
			}

	}
	
	/**
	 * Reruns the startup loads and uploads any stored push token; posted from onReceive for
	 * accounts without a uid.
	 */
	private Runnable initTask = new Runnable() {
		
		@Override
		public void run() {
			initStartupTasks();
			PushTokenUploader.getInstance().uploadStoredToken();
		}
	};
	
	/**
	 * Marks the subscription UI visible and broadcasts 9 on the same action that onReceive uses
	 * for 8.
	 */
	private Runnable subscribeUiTask = new Runnable() {
		
		@Override
		public void run() {
			subscribeUiVisible = true;
			getEventBus().send("my_subscribe_ui_state_changed_action", 9);
		}
	};
	
	/**
	 * Runs at most once per calendar day: today, as a yyyyMMdd integer, is compared with the
	 * stored date and written before any other check, so the day counts as used even if no
	 * notification follows.
	 */
	private Runnable dailyGuessLoveTask = new Runnable() {
		
		@Override
		public void run() {
			int record_date = settings.getPushNetDisableDate();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			int currentDate = Integer.parseInt(fmt.format(new Date()));
			if(currentDate != record_date){
				settings.setPushNetDisableDate(currentDate);
			}else{
				return;
			}
			// Among the entries from queryGuessLove(0, 12), the first whose article is cached is
			// chosen; if none is cached, isFileExist stays false and nothing is posted.
			List<GuessLoveModel> list = getInstance().guessLoveCache.queryGuessLove(0, 12);
			if(list.size()>0){
				GuessLoveModel model = null;
				boolean isFileExist = false;
				for (int i = 0; i < list.size(); i++) {
					model = list.get(i);
					if (CommonUtils.isFileCached(model.article_id)) {
						isFileExist = true;
						break;
					}
				}
				if(isFileExist && model != null){
					// An article already read (is_read 1) gets no notification.
					if(model.is_read == 1) return;
					PushAlertManager alertManager = PushAlertManager.getInstance(SinaReaderApp.instance);
					PushLocalModel localModel = new PushLocalModel();
					localModel.setArticleId(model.article_id);
					localModel.setArticleTitle(model.article_title);
					localModel.setBlogUid(model.blog_uid);
					localModel.setBlogUserNick(model.user_nick);
					// The text is a string resource formatted with the article title, sent as a
					// local push of type After_NetDisable.
					localModel.setPushContent(instance.getString(R.string.push_content_call_user_back ,model.article_title));
					localModel.setPushType(PushLocalType.After_NetDisable);
					alertManager.notifyLocal(localModel);
				}
			}
		}
	};
	
	/**
	 * Cancels any init request still pending and keeps the new id, so callbacks whose requestId
	 * differs from initRequestId are ignored as stale.
	 */
	public final void requestInitData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time_stamp", "0");
		requestManager.cancelRequest(initRequestId);
		initRequestId = requestManager.initApp(params, new RequestCallback() {

			@Override
			public void onFailure(int requestId, RequestError error) {
				if (initRequestId == requestId) {
					userDataLoaded = false;
					getInstance().settings.setInitAppFromServer(false);
					// One retry after 100 ms; retryInit is cleared once the retry is
					// issued, so a later failure broadcasts result 2.
					if (retryInit) {
						mainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								requestInitData();
								retryInit = false;
							}
						}, 100);
					} else {
						getEventBus().send("init_app_action", 2);
					}

				}

			}

			@Override
			public void onComplete(int requestId, Object data) {
				// Success marks the data loaded, persists the flag and broadcasts init_app_action
				// with 1; failure after the retry broadcasts 2 instead.
				if (initRequestId == requestId) {
					userDataLoaded = true;
					getInstance().settings.setInitAppFromServer(true);
					getEventBus().send("init_app_action", 1);
				}
			}
		});
	}
	
	/**
	 * Persists the mode first; only mode 2 is night mode, and exactly one of the two mode actions
	 * is broadcast.
	 */
	public final void setNightMode(int mode){
		settings.setViewModeSwitch(mode);
		nightMode = mode == 2;
		if(nightMode){
			instance.eventBus.send("night_mode_action", 0);
		}else{
			instance.eventBus.send("daytime_mode_action", 0);
		}
	}

}
