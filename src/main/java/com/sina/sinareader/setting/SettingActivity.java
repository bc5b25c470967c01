/*
 * Runs the settings screen: it shows the signed-in account, four preference toggles, the cache
 * size with a clear action, app rating, feedback, update checking with APK download, Weibo login
 * and logout. Views are looked up in findViewById, and initDate then fills them, so it relies on
 * those fields already being set. Long operations show the shared progressDialog and start a
 * request elsewhere in the app. Their outcomes come back as broadcasts to onReceive, which matches
 * them by action, result code and stored request id, then closes the dialog and updates the views.
 * daytimeMode and nightMode repaint every themed view and set isNightMode, which initTitle and the
 * avatar placeholders read.
 */
package com.sina.sinareader.setting;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleStorage;
import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.SettingPrefs;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.blogapi.AppEnvironment;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.util.DeviceUtils;
import com.sina.sinareader.common.util.ImageDownloader2;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.util.WorkerThread;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.RoundImageView;
import com.sina.sinareader.common.viewsupport.dialog.DialogClickListener;
import com.sina.sinareader.common.viewsupport.dialog.SimpleDialogFragment;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinareader.login.AccountLoginManager;
import com.sina.sinavideo.core.cache.DiskLruCache;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.FileUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Marks the class for API 11 because it calls View.setAlpha(float) on the avatar.
 */
@TargetApi(11)
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		DialogClickListener {
	private static final String TAG = SettingActivity.class.getSimpleName();

	/**
	 * The update dialog is tagged with this code, and onDialogClick starts the APK download only
	 * when it sees the same code back.
	 */
	private final int downloadRequestCode = 10;

	private View parentLayout;
	private View firstLayout;
	private View secondLayout;
	private View logoutContainer;
	private RoundImageView avatarIcon;
	private String avatarUrl;
	private TextView accountName;
	private RelativeLayout accountLayout;
	private ToggleButton subscribeArticleCheck;
	private ToggleButton favoriteCheck;
	private ToggleButton pictureWifiCheck;
	private ToggleButton appPushCheck;
	private TextView cacheSize;
	/**
	 * Carries the formatted size from the worker callback's onStart, where it is computed, to
	 * onComplete, where it is shown.
	 */
	private String cacheSizeText;
	private View appUpdateLayout;
	private ImageView appUpdateNewVersion;
	private RelativeLayout feedbackLayout;
	private View logoutLayout;
	private View logoutMarginHolder;

	/**
	 * Shared by the clear-cache, version-check, logout and Weibo-login flows. Each flow replaces
	 * it with a new dialog, and whichever callback reports that flow's outcome dismisses it.
	 */
	private Dialog progressDialog;
	/**
	 * Set in showUpdateDialog from AppConfig and read later in onDialogClick to build the APK file
	 * name.
	 */
	private int latestVersion;
	/**
	 * Assigned just before the download starts so that downloadListener.onSuccess can hand the
	 * same file to the installer.
	 */
	private File apkFile;
	private Account account;

	// View and ImageView
	private ProgressBar cacheLoading;
	private TextView subscribeArticleTips;
	private TextView favoriteTips;
	private TextView pictureWifiTips;
	private TextView appPushTips;
	private TextView clearCacheTips;
	private TextView shareConfigTips;
	private TextView feedbackTips;
	private TextView scoreTips;
	private TextView updateTips;
	private TextView logoutTips;
	private View line1;
	private View line3;
	private View line4;
	private View line6;
	private View line7;
	private View line8;
	private View line9;
	private View line10;
	private View line11;
	private View line12;
	private View line13;
	private ImageView updateArrow;
	private ImageView feedbackArrow;
	private ImageView scoreArrow;

	// for login
	private AccountLoginManager loginManager;
	private IWeiboShareAPI weiboShareApi;
	/**
	 * Checked once in initDate, and it decides whether a login tap uses SSO through the installed
	 * app or the web OAuth page.
	 */
	private boolean weiboAppInstalled;
	private WeiboAuth weiboAuth;
	private SsoHandler ssoHandler;
	/**
	 * Set by WeiboAuthCallback.onComplete. onReceive reads it again when the cookie request
	 * succeeds, to pass the token to loginByWeibo.
	 */
	private Oauth2AccessToken accessToken;
	/**
	 * Holds the id returned by requestAppVersion; cancelListener cancels this request when the
	 * check dialog is cancelled.
	 */
	private int versionRequestId;
	private int dataRequestId;
	private int userRequestId;
	/**
	 * Broadcasts for request_cookies_by_token carry a request_id. Only the one equal to this value
	 * continues the login.
	 */
	private int cookiesRequestId;
	private int userInfoRequestId;
	/**
	 * Kept in step with the theme by daytimeMode and nightMode. initTitle and the avatar
	 * placeholder in onReceive choose their resources from it.
	 */
	private boolean isNightMode;
	// Shared-Preference
	private SettingPrefs settingPrefs;
	private ImageLoader imageLoader;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	protected void findViewById() {
		// Looks up every row, label, divider and toggle. It then routes all row clicks to onClick
		// and all toggle changes to checkedChangeListener.
		parentLayout = findViewById(R.id.setting_parent_layout);
		firstLayout = findViewById(R.id.setting_first_layout);
		secondLayout = findViewById(R.id.setting_second_layout);
		logoutContainer = findViewById(R.id.setting_logout_clicklayout);
		subscribeArticleTips = (TextView) findViewById(R.id.tv_auto_download_subscribe_article);
		favoriteTips = (TextView) findViewById(R.id.tv_auto_download_favourite);
		pictureWifiTips = (TextView) findViewById(R.id.tv_setting_picture_load_only_wifi);
		appPushTips = (TextView) findViewById(R.id.setting_app_push_check_tips);
		clearCacheTips = (TextView) findViewById(R.id.setting_clear_cache_tips);
		shareConfigTips = (TextView) findViewById(R.id.setting_share_config_tips);
		feedbackTips = (TextView) findViewById(R.id.setting_app_feedback_tips);
		scoreTips = (TextView) findViewById(R.id.setting_app_score_tips);
		updateTips = (TextView) findViewById(R.id.setting_app_update_tips);
		logoutTips = (TextView) findViewById(R.id.setting_logout_tips);

		updateArrow = (ImageView) findViewById(R.id.setting_app_update_arrow);
		feedbackArrow = (ImageView) findViewById(R.id.setting_app_feedback_arrow);
		scoreArrow = (ImageView) findViewById(R.id.setting_app_score_arrow);

		line1 = findViewById(R.id.setting_line_1);
		line3 = findViewById(R.id.setting_line_3);
		line4 = findViewById(R.id.setting_line_4);
		line6 = findViewById(R.id.setting_line_6);
		line7 = findViewById(R.id.setting_line_7);
		line8 = findViewById(R.id.setting_line_8);
		line9 = findViewById(R.id.setting_line_9);
		line10 = findViewById(R.id.setting_line_10);
		line11 = findViewById(R.id.setting_line_11);
		line12 = findViewById(R.id.setting_line_12);
		line13 = findViewById(R.id.setting_line_13);

		accountLayout = (RelativeLayout) findViewById(R.id.setting_account_layout);
		avatarIcon = (RoundImageView) findViewById(R.id.setting_account_avatar_icon);
		accountName = (TextView) findViewById(R.id.setting_account_name_textview);
		subscribeArticleCheck = (ToggleButton) findViewById(R.id.setting_auto_download_subscribe_article_check);
		favoriteCheck = (ToggleButton) findViewById(R.id.setting_auto_download_favorit_check);
		pictureWifiCheck = (ToggleButton) findViewById(R.id.setting_picture_load_only_wifi_check);
		appPushCheck = (ToggleButton) findViewById(R.id.setting_app_push_check);
		// These two toggles are restored before their listener is attached further down, so
		// setting them here does not write the values back to the preferences.
		subscribeArticleCheck.setChecked(SinaReaderApp.getInstance().autoloadSubscribeArticle);
		pictureWifiCheck.setChecked(SinaReaderApp.getInstance().pictureLoadOnlyWifi);

		View scoreLayout = findViewById(R.id.setting_app_score_clicklayout);
		View cacheLayout = findViewById(R.id.setting_clear_cache_clicklayout);
		View shareLayout = findViewById(R.id.setting_share_config_clicklayout);
		logoutLayout = findViewById(R.id.setting_logout_clicklayout);
		logoutMarginHolder = findViewById(R.id.setting_logout_margintop_holder);

		// The spinner and size label are looked up inside the cache row, so their ids only need to
		// be unique within that row.
		cacheLoading = (ProgressBar) cacheLayout
				.findViewById(R.id.setting_cache_loading_pb);
		cacheSize = (TextView) cacheLayout
				.findViewById(R.id.setting_cache_size_tv);

		appUpdateLayout = findViewById(R.id.setting_app_update_layout);
		appUpdateNewVersion = (ImageView) findViewById(R.id.setting_app_update_newversion);

		feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback_clicklayout);

		appUpdateLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
		scoreLayout.setOnClickListener(this);
		cacheLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);

		subscribeArticleCheck.setOnCheckedChangeListener(checkedChangeListener);
		favoriteCheck.setOnCheckedChangeListener(checkedChangeListener);
		pictureWifiCheck.setOnCheckedChangeListener(checkedChangeListener);
		appPushCheck.setOnCheckedChangeListener(checkedChangeListener);

	}

	@Override
	protected void initTitle(TitleBarLayout mTitleBar) {
		// Reads isNightMode, so theme switches must set the flag before calling this, as
		// daytimeMode and nightMode do.
		mTitleBar.setBackButton(SettingActivity.this);
		mTitleBar.setTitleRes(R.string.slidingmenu_text_setting);
		if (isNightMode) {
			mTitleBar.setBarColor(getResources().getColor(
					R.color.night_title_bar_bg_color_on_main));
			mTitleBar.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
			mTitleBar.setTitleTextColor(getResources().getColor(R.color.night_title_bar_title_color_for_white));
		} else {
			mTitleBar.setBarColor(getResources()
					.getColor(R.color.title_bar_bg_color_on_main));
			mTitleBar.setHomeIconRes(R.drawable.icon_titlebar_back_white);
			mTitleBar.setTitleTextColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	protected void initDate(Bundle savedInstanceState) {
		// Caches the app-wide account, settings and login manager, and builds the Weibo auth
		// objects. It then fills the account row and starts the cache-size calculation.
		imageLoader = ImageLoader.getInstance();
		account = SinaReaderApp.getInstance().account;
		settingPrefs = SinaReaderApp.getInstance().settings;
		loginManager = SinaReaderApp.getInstance().loginManager;
		// Web OAuth client built from the app key, a redirect URL and a comma-separated list of
		// requested scopes. It is used directly when the Weibo app is absent and is wrapped by the
		// SSO handler otherwise.
		weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		weiboShareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboAppInstalled = weiboShareApi.isWeiboAppInstalled();

		// Wraps weiboAuth for app-based login. Its result comes back through onActivityResult.
		ssoHandler = new SsoHandler(SettingActivity.this, weiboAuth);

		// A signed-in user gets a name and an avatar URL chosen by login type, and avatarUrl stays
		// null for any other type. A guest keeps the default row, and the logout row and its
		// spacer are hidden.
		if (!account.isGuest) {
			accountName.setText(account.nick);
			if (account.login_type == Account.LOGIN_TYPE_SINAPASS) {
				avatarUrl = account.blogUser.userimage;
			} else if (account.login_type == Account.LOGIN_TYPE_WEIBO) {
				avatarUrl = account.weiboUser.getAvatar_large();
			}
		} else {
			logoutMarginHolder.setVisibility(View.GONE);
			logoutLayout.setVisibility(View.GONE);
		}

		// The new-version marker follows the isFirstRun flag, which also makes the update row open
		// the stored update dialog without a network check.
		if (SinaReaderApp.getInstance().isFirstRun) {
			appUpdateNewVersion.setVisibility(View.VISIBLE);
		} else {
			appUpdateNewVersion.setVisibility(View.GONE);
		}
		// The toggle listener is already attached here, so a state change from these calls fires
		// it and stores the same value back in settingPrefs and the app.
		appPushCheck.setChecked(settingPrefs.isPushServiceEnabled());
		favoriteCheck.setChecked(settingPrefs.isAutoDownloadFavArticle());
		// Shows the spinner in place of the size until the worker's onComplete swaps them back.
		cacheLoading.setVisibility(View.VISIBLE);
		cacheSize.setVisibility(View.GONE);
		WorkerThread w = new WorkerThread(new WorkerThread.WorkerCallback() {

			@Override
			public void onStart() {
				// Walks the article folders and the image disk cache; see calcuateCacheSize.
				cacheSizeText = calcuateCacheSize();
			}

			@Override
			public void onComplete() {
				cacheLoading.setVisibility(View.GONE);
				cacheSize.setText(cacheSizeText);
				cacheSize.setVisibility(View.VISIBLE);
			}
		});
		w.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the result to the SSO handler so it can finish app-based authorization and call
		// WeiboAuthCallback.
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Each toggle updates both the live flag on the app instance and the persisted preference, so
	 * the change takes effect at once and survives restarts.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			switch (compoundButton.getId()) {
			case R.id.setting_auto_download_subscribe_article_check:
				SinaReaderApp.getInstance().autoloadSubscribeArticle = isChecked;
				settingPrefs.setAutoloadSubscribeArticle(isChecked);
				break;
			case R.id.setting_auto_download_favorit_check:
				SinaReaderApp.getInstance().autoDownloadFavArticle = isChecked;
				settingPrefs.setAutoDownloadFavArticle(isChecked);
				break;
			case R.id.setting_picture_load_only_wifi_check:
				SinaReaderApp.getInstance().pictureLoadOnlyWifi = isChecked;
				settingPrefs.setPictureLoadOnlyWifi(isChecked);
				break;
			case R.id.setting_app_push_check:
				// Push goes through setPushEnabled rather than a plain field, so the app can act
				// on the change as well as store it.
				SinaReaderApp.getInstance().setPushEnabled(isChecked);
				settingPrefs.setPushServiceEnabled(isChecked);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected boolean registerReceiver() {
		// Returning true opts this screen into the base class's broadcast receiver, whose filter
		// is filled in setBroadcaseFilter.
		return true;
	}

	@Override
	protected void setBroadcaseFilter(IntentFilter filter) {
		super.setBroadcaseFilter(filter);
		// These are the results of requests started from this screen, and each is handled in
		// onReceive.
		filter.addAction("request_login_action");
		filter.addAction("request_cookies_by_token");
		filter.addAction("app_new_version_action");
		filter.addAction("request_logout_action");
		filter.addAction("request_accountinfo_action");
	}

	@Override
	public void onReceive(final String action, int what, Bundle data) {
		super.onReceive(action, what, data);
		if ("app_new_version_action".equals(action)) {
			switch (what) {
			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Success means AppConfig and newAppInfo now hold the new version, which
				// showUpdateDialog reads.
				showUpdateDialog();
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (data != null) {
					String msg = data.getString("message");
					// Only the exact message "no_update" gets the up-to-date toast. An empty or
					// different message counts as a server error, and null data shows no toast.
					if (!TextUtils.isEmpty(msg)
							&& msg.equals("no_update")) {
						ToastUtil.showShort(SettingActivity.this,
								R.string.apk_new_version_check_no_update);
					} else {
						// server error
						ToastUtil.showShort(SettingActivity.this,
								R.string.common_server_error);
					}
				}
				break;
			default:
				break;
			}
		} else if ("request_accountinfo_action"
				.equals(action)) {
			switch (what) {
			case 1:
				// Reads the account from the app instance rather than the cached field, so data
				// fetched after login is what gets shown.
				accountName.setText(SinaReaderApp.getInstance().account.nick);
				// Stays empty when the login type is neither blog nor Weibo, and the loader then
				// shows only the placeholder.
				String avatar = "";
				if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_SINAPASS) {
					avatar = SinaReaderApp.getInstance().account.blogUser.userimage;
				} else if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_WEIBO) {
					avatar = SinaReaderApp.getInstance().account.weiboUser
							.getAvatar_large();
				}
				Logger.debug(TAG, "Update User Avatar : " + avatar);
				if (isNightMode) {
					imageLoader.display(avatarIcon, avatar,
							R.drawable.night_icon_portrait_default, null);
					if (DeviceUtils.isTablet()) {
						// On tablets the avatar is dimmed to 40% opacity at night and restored to
						// full opacity by day, matching daytimeMode and nightMode.
						avatarIcon.setAlpha(0.4f);
					}
				} else {
					imageLoader.display(avatarIcon, avatar,
							R.drawable.icon_portrait_default, null);
					if (DeviceUtils.isTablet()) {
						avatarIcon.setAlpha(1f);
					}
				}
				
				// A successful fetch means the user is signed in, so the logout row becomes
				// available.
				logoutMarginHolder.setVisibility(View.VISIBLE);
				logoutLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				Logger.error(TAG, "fetch user info failed");
	    		if (progressDialog != null) {
					progressDialog.dismiss();
				}
				ToastUtil.showShort(SettingActivity.this,
						R.string.login_toast_login_failed);
				break;
			}
		} else if ("request_logout_action".equals(action)) {
    		// The logout dialog closes for every outcome before the result code is examined.
    		if (progressDialog != null) {
				progressDialog.dismiss();
			}
    		switch (what) {
			case 1:
				// Returns the account row to its guest state: a login prompt, the default portrait
				// for the current theme and no logout row.
				accountName.setText(R.string.setting_click_login);
				avatarIcon.setTag(null);
				if (isNightMode) {
					avatarIcon.setImageResource(R.drawable.night_icon_portrait_default);
				} else {
					avatarIcon.setImageResource(R.drawable.icon_portrait_default);
				}
				logoutMarginHolder.setVisibility(View.GONE);
				logoutLayout.setVisibility(View.GONE);
				break;
			case 2:
				Logger.error(TAG, "logout failed");
				break;
			default:
				break;
			}
		} else if ("request_cookies_by_token".equals(action)) {
			// This action always calls getInt on data, so it expects a non-null bundle.
			int requestid = data.getInt("request_id");
			switch (what) {
			case 3:
				// Second step of Weibo login. Once cookies are issued for the token, the user is
				// logged in with the stored uid and token. The outcome later arrives as
				// request_accountinfo_action.
				if (cookiesRequestId == requestid) {
					// Send request to get user info from sina
					Logger.debug(TAG,
							"weibo oauth success,request weibo user info");
					userInfoRequestId = loginManager.loginByWeibo(
							SinaReaderApp.getInstance().account.uid,
							accessToken.getToken());
				}
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				ToastUtil.showShort(SettingActivity.this,
						R.string.login_toast_login_failed);
				break;
			}
		} else if ("request_login_action".endsWith(action)) {
			// A login result of either kind closes the waiting dialog opened in WeiboAuthCallback.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped row.
		switch (v.getId()) {
			case R.id.setting_account_layout:
				// 登陆
				if (SinaReaderApp.getInstance().account.isGuest) {
					if (weiboAppInstalled) {
						ssoHandler.authorize(new WeiboAuthCallback());
					} else {
						weiboAuth.anthorize(new WeiboAuthCallback());
					}
				}
				break;
	
			case R.id.setting_clear_cache_clicklayout:
				// The dialog is cancelable, and cancelling runs cancelListener.
				progressDialog = DialogFactory
						.createLoadingDialog(SettingActivity.this,
								getString(R.string.loading_msg_clear),
								true,
								cancelListener);
				progressDialog.show();
				WorkerThread w = new WorkerThread(new WorkerThread.WorkerCallback() {
	
					@Override
					public void onStart() {
						ArticleStorage articleManager = SinaReaderApp.getInstance().articleManager;
						// Deletes the direct children of the article image and article body
						// folders, then asks the image loader to refresh its disk cache.
						File[] mImgs = articleManager.articleImgDir.listFiles();
						for (File file : mImgs) {
							file.delete();
						}
						File[] mArticles = articleManager.articleBodyDir.listFiles();
						for (File file : mArticles) {
							file.delete();
						}
						ImageLoader.getInstance().refreshDiskCache(SinaReaderApp.getInstance());
					}
	
					@Override
					public void onComplete() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						cacheLoading.setVisibility(View.GONE);
						// Shows the zero value in the same form calcuateCacheSize uses for an
						// empty cache instead of measuring again.
						cacheSize.setText("0.0B");
						cacheSize.setVisibility(View.VISIBLE);
						ToastUtil.showShort(SinaReaderApp.getInstance(),
								R.string.common_clear_success);
					}
				});
				w.start();
				break;
	
			case R.id.setting_feedback_clicklayout:
				startActivity(new Intent(SettingActivity.this,
						FeedBackActivity.class));
				break;
	
			case R.id.setting_app_score_clicklayout:
				// Builds a store URI from this app's package name. The chooser lets the user pick
				// which installed store handles it.
				String url = "market://details?id="
						+ SettingActivity.this.getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(Intent.createChooser(i,
						getString(R.string.setting_app_score_choose_market)));
				break;
	
			case R.id.setting_app_update_layout:
				// On a first run the update dialog opens straight from the stored version info.
				// Otherwise an active, connected network is required before asking the server.
				if (SinaReaderApp.getInstance().isFirstRun) {
					showUpdateDialog();
				} else {
					// NetWork
					NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
					if (networkInfo == null
							|| networkInfo.getState() != NetworkInfo.State.CONNECTED) {
						ToastUtil.showShort(SettingActivity.this,
								R.string.network_unavailable);
					} else {
						progressDialog = DialogFactory
								.createLoadingDialog(SettingActivity.this,
										getString(R.string.loading_msg_check),
										true,
										cancelListener);
						progressDialog.show();
						String currentVerStr = SinaReaderApp.getInstance().versionCode;
						Logger.debug(TAG, "currentVerStr : " + currentVerStr);
						// versionCode must be a decimal integer string, because parseInt throws
						// otherwise. The answer arrives as app_new_version_action.
						int currentVer = Integer.parseInt(currentVerStr);
						versionRequestId = SinaReaderApp.getInstance().startupTasks
									.requestAppVersion(currentVer);
					}
				}
				break;
	
			case R.id.setting_logout_clicklayout:
				// Only a signed-in user can log out. The result arrives as request_logout_action
				// and closes the dialog.
				if (!SinaReaderApp.getInstance().account.isGuest) {
					progressDialog = DialogFactory.createLoadingDialog(
							SettingActivity.this,
							getString(R.string.loading_msg_logout), true,
							cancelListener);
					progressDialog.show();
					SinaReaderApp.getInstance().loginManager.logout();
				}
				break;
		}
	}

	@Override
	public void daytimeMode() {
		super.daytimeMode();
		isNightMode = false;
		initTitle(mTitleBarLayout);
		imageLoader.display(avatarIcon, avatarUrl,
				R.drawable.icon_portrait_default, null);
		// The opacity reset only applies when there is an avatar URL to show.
		if (!TextUtils.isEmpty(avatarUrl) && DeviceUtils.isTablet()) {
			avatarIcon.setAlpha(1f);
		}
		parentLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.setting_main_bg_color)));
		accountName.setTextColor(getResources().getColor(
				R.color.setting_account_text_color));
		
		firstLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.setting_item_bg_color)));
		secondLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.setting_item_bg_color)));
		logoutContainer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.setting_item_bg_color)));
		
		subscribeArticleTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		favoriteTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		pictureWifiTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		appPushTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		clearCacheTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		shareConfigTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		feedbackTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		scoreTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		updateTips.setTextColor(getResources().getColor(
				R.color.setting_item_text_color));
		// The logout label uses its own colour, unlike the other item labels.
		logoutTips.setTextColor(getResources().getColor(
				R.color.setting_item_logout_text_color));
		
		feedbackArrow.setImageResource(R.drawable.icon_arrow_white);
		scoreArrow.setImageResource(R.drawable.icon_arrow_white);
		updateArrow.setImageResource(R.drawable.icon_arrow_white);
		
		subscribeArticleCheck.setBackgroundResource(R.drawable.selector_common_toggle);
		favoriteCheck.setBackgroundResource(R.drawable.selector_common_toggle);
		pictureWifiCheck.setBackgroundResource(R.drawable.selector_common_toggle);
		appPushCheck.setBackgroundResource(R.drawable.selector_common_toggle);
		
		line1.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line3.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line4.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line6.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line7.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line8.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line9.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line10.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line11.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line12.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
		line13.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.common_primary_gray_line)));
	}

	@Override
	public void nightMode() {
		super.nightMode();
		isNightMode = true;
		initTitle(mTitleBarLayout);
		imageLoader.display(avatarIcon, avatarUrl,
				R.drawable.night_icon_portrait_default, null);
		if (!TextUtils.isEmpty(avatarUrl) && DeviceUtils.isTablet()) {
			avatarIcon.setAlpha(0.4f);
		}
		parentLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.night_setting_main_bg_color)));
		accountName.setTextColor(getResources().getColor(
				R.color.night_setting_account_text_color));
		
		firstLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.night_setting_item_bg_color)));
		secondLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.night_setting_item_bg_color)));
		logoutContainer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.night_setting_item_bg_color)));
		
		subscribeArticleTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		favoriteTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		pictureWifiTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		appPushTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		clearCacheTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		shareConfigTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		feedbackTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		scoreTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		updateTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_text_color));
		logoutTips.setTextColor(getResources().getColor(
				R.color.night_setting_item_logout_text_color));
		
		feedbackArrow.setImageResource(R.drawable.night_icon_arrow_white);
		scoreArrow.setImageResource(R.drawable.night_icon_arrow_white);
		updateArrow.setImageResource(R.drawable.night_icon_arrow_white);
		
		subscribeArticleCheck.setBackgroundResource(R.drawable.selector_common_toggle_night);
		favoriteCheck.setBackgroundResource(R.drawable.selector_common_toggle_night);
		pictureWifiCheck.setBackgroundResource(R.drawable.selector_common_toggle_night);
		appPushCheck.setBackgroundResource(R.drawable.selector_common_toggle_night);
		
		int seprateColor = getResources().getColor(
				R.color.night_subscribe_source_item_subscribe_seprate_line_color);
		line1.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line3.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line4.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line6.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line7.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line8.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line9.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line10.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line11.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line12.setBackgroundDrawable(new ColorDrawable(seprateColor));
		line13.setBackgroundDrawable(new ColorDrawable(seprateColor));
	}

	/**
	 * Sums the byte lengths of the direct children of the article body and image folders, then
	 * adds the image disk cache size. The disk cache is read from external storage when it is
	 * available. The total is scaled by powers of 1024 and formatted with one decimal.
	 */
	private String calcuateCacheSize() {
		ArticleStorage articleManager = SinaReaderApp.getInstance().articleManager;
		long total = 0;
		File[] mArticles = articleManager.articleBodyDir.listFiles();
		// listFiles is not recursive, so files inside subfolders are not counted.
		for (File file : mArticles) {
			total += file.length();
		}
		long size = total;
		File[] mImgs = articleManager.articleImgDir
				.listFiles();
		total = 0;
		for (File file : mImgs) {
			total += file.length();
		}
		size += total;
		
		ImageLoader.getInstance();
		total = DiskLruCache.getCacheSize(SinaReaderApp.getInstance(),
				FileUtil.isExternalAvailable());
		size += total;
		
		String result = "0.0B";
		// The pattern "#.0" keeps exactly one decimal. For example, 1536 bytes gives 1536/1024 =
		// 1.5, shown as "1.5K", and 3145728 bytes gives "3.0M".
		DecimalFormat df = new DecimalFormat("#.0");
		if (size == 0) {
			result = "0.0B";
		} else if (size < 1024) {
			result = df.format((double) size) + "B";
		} else if (size < (1024 * 1024)) {
			result = df.format((double) size / 1024) + "K";
		} else if (size < (1024 * 1024 * 1024)) {
			result = df.format((double) size / (1024 * 1024)) + "M";
		} else {
			result = df.format((double) size / (1024 * 1024 * 1024)) + "G";
		}
		return result;
	}

	/**
	 * Stores the latest version for the APK name and shows the stored title and summary in a
	 * dialog that neither Back nor an outside tap dismisses. The positive button reaches
	 * onDialogClick with downloadRequestCode.
	 */
	private void showUpdateDialog() {
		AppConfig appConfig = SinaReaderApp.getInstance().appConfig;
		latestVersion = appConfig.getAppLatestVersion();
		String title = SinaReaderApp.getInstance().newAppInfo.title;
		String message = SinaReaderApp.getInstance().newAppInfo.summary;
		SimpleDialogFragment.createBuilder(SettingActivity.this,
				getSupportFragmentManager()).setTitle(title).setMessage(message)
				.showPositiveButton().setNotCancelable()
				.showNegativeButton().setNotCancelableOnTouchOutside().setRequestCode(downloadRequestCode).setTag("update").show();
	}

	/**
	 * Cancels at most one request, the first non-zero id in the order version, data, user, and
	 * then closes the dialog.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (versionRequestId != 0) {
				SinaReaderApp.getInstance().getRequestManager()
						.cancelRequest(versionRequestId);
			} else if (dataRequestId != 0) {
				SinaReaderApp.getInstance().getRequestManager()
						.cancelRequest(dataRequestId);
			} else if (userRequestId != 0) {
				SinaReaderApp.getInstance().getRequestManager()
						.cancelRequest(userRequestId);
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	public final void onDialogClick(int requestCode) {
		if (requestCode == downloadRequestCode) {
			ToastUtil.showShort(SettingActivity.this,
					R.string.apk_new_version_download_start);
			String downloadUrl = SinaReaderApp.getInstance().newAppInfo.url;
			if (TextUtils.isEmpty(downloadUrl)) {
				Cursor c = SinaReaderApp.getInstance().cacheManager
						.getReadableDatabase().query(
								"app_newinfo", null, null,
								null, null, null, null);
				String realUrl = downloadUrl;
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					realUrl = c
							.getString(c.getColumnIndex("url"));
				}
				if (c != null) {
					c.close();
				}
				downloadUrl = realUrl;
			}
			ImageDownloader2 downloader = new ImageDownloader2();
			downloader.setLoadCallback(downloadListener);
			String path = SinaReaderApp.getInstance().articleManager
					.articleBodyDir.getParentFile().getAbsolutePath();
			// The file sits in the parent of the article body folder and is named after the latest
			// version. For example, version 42 gives SinaReader_42.apk.
			apkFile = new File(path, "SinaReader_" + latestVersion + ".apk");
			downloader.downloadToFile(downloadUrl, apkFile);
		}
	}

	private ImageDownloader2.LoadCallback downloadListener = new ImageDownloader2.LoadCallback() {

		@Override
		public void onSuccess() {
			ToastUtil.showShort(SettingActivity.this,
					R.string.apk_new_version_download_ok);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}

		@Override
		public void onFailure() {
		}
	};

	/**
	 * First step of Weibo login. A valid token leads to a cookie request, and onReceive continues
	 * once the matching request id reports success.
	 */
	final class WeiboAuthCallback implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			// With a valid session it stores the uid on the account, shows a non-cancelable wait
			// dialog and saves the uid and token. It then requests cookies using the token, a key
			// and the device model.
			if (accessToken.isSessionValid()) {
				SinaReaderApp.getInstance().account.uid = accessToken.getUid();
				progressDialog = DialogFactory
						.createLoadingDialog(SettingActivity.this,
								getString(R.string.loading_msg_wait), false,
								null);
				progressDialog.show();
				
				SinaReaderApp.getInstance().settings.setWeiboShareLastUid(accessToken.getUid());
				loginManager.saveWeiboToken(accessToken);
				String key;
				// The key is a fixed test value when AppEnvironment.useTestKey is set, and the
				// device id otherwise.
				if (AppEnvironment.useTestKey) {
					key = "YOUR_TEST_APP_TOKEN_KEY";
				} else {
					key = SinaReaderApp.getInstance().deviceId;
				}
				cookiesRequestId = loginManager.requestCookiesByToken(
						accessToken.getToken(), key, Build.MODEL);
			} else {
				// An invalid session shows the failure toast, and it logs the server's code only
				// when the bundle carries one.
				String code = getString(R.string.weibosdk_toast_auth_failed);
				ToastUtil.showShortText(SettingActivity.this, code);
				code = values.getString("code");
				if (!TextUtils.isEmpty(code)) {
					Logger.error(TAG, "weibo sso auth failed, code is : " + code);
				}
			}
		}

		@Override
		public void onCancel() {
			Logger.error(TAG, "Weibo Auth Cancel");
			ToastUtil.showShort(SettingActivity.this,
					R.string.weibosdk_toast_auth_canceled);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Logger.error(TAG, "Weibo Auth exception : " + e.getMessage());
		}
	}

}
