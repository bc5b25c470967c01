/*
 * Runs the reader's startup network work through BlogApi: fetching the article HTML template, the
 * server configuration, a guest login, the app version check and the launch background image. Each
 * request's id is kept in a field. Every callback first compares the id it receives with that
 * field, ignores a mismatch, and then unregisters itself with removeCallback. Results go to
 * AppConfig, to files under ArticleStorage, and to the cache database tables app_newinfo and
 * launch_bg. AppVersionCallback and LaunchBackgroundCallback handle the version and background
 * responses; they read this loader's package-private fields and post delayed work on its handler.
 */
package com.sina.sinareader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.sinareader.article.ArticleStorage;
import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.SettingPrefs;
import com.sina.sinareader.common.blogapi.BlogApi;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.model.AppConfigInfo;
import com.sina.sinareader.common.model.GuestLoginRespone;
import com.sina.sinareader.common.model.HtmlTemplate;
import com.sina.sinareader.common.model.LaunchBackground;
import com.sina.sinareader.common.model.NewAppInfo;
import com.sina.sinareader.common.model.json.DataAppConfigInfo;
import com.sina.sinareader.common.model.json.DataHtmlTemplate;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.push.PushTokenUploader;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;
import com.sina.sinavideo.util.FileNameUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AppStartupLoader {
    /**
     * Package-private so the separate callback classes can unregister themselves through it.
     */
    BlogApi requestManager;
    private ArticleStorage articleCache;
    SettingPrefs settings;
    AppConfig appConfig;
    /**
     * Created in the constructor, so it is bound to the Looper of the constructing thread; the
     * no-argument Handler constructor throws if that thread has no Looper. Both callback classes
     * post their delayed tasks here.
     */
    Handler handler;
    static final String logTag = AppStartupLoader.class.getSimpleName();
    /**
     * Each id holds the latest request of its kind; a callback carrying a different requestId
     * belongs to a superseded request and returns early. The last two are package-private because
     * callbacks in other classes compare against them.
     */
    private int configRequestId;
    private int loginRequestId;
    private int templateRequestId;
    int backgroundRequestId;
    int versionRequestId;

    public AppStartupLoader() {
        requestManager = SinaReaderApp.getInstance().getRequestManager();
        articleCache = SinaReaderApp.getInstance().articleManager;
        settings = SinaReaderApp.getInstance().settings;
        appConfig = SinaReaderApp.getInstance().appConfig;
        handler = new Handler();
    }

    /**
     * 加载 app html 模板
     */
    public void loadHtmlTemplate() {
    	// Sends the time stored after the last successful template write. When the response's
    	// is_modify is not 1, nothing is written and the stored time stays the same.
    	int lastModifyTime = SinaReaderApp.getInstance().appConfig.getHtmlTemplateLastModifyTime();
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("last_modify_time", String.valueOf(lastModifyTime));
    	templateRequestId = requestManager.getHtmlTemplate(params, new RequestCallback() {
			@Override
			public void onComplete(int requestId, Object result) {
				IBaseModel respone = (IBaseModel) result;
		        if (templateRequestId != requestId) {
		            return;
		        }

		        requestManager.removeCallback(this, requestId);

		        if (null != respone && respone instanceof DataHtmlTemplate) {
		            DataHtmlTemplate templateRespone = (DataHtmlTemplate) respone;
		            if (templateRespone.is_modify == 1) {
		                HtmlTemplate template = templateRespone.data;
		                // 兼容老版本，清除数据
		                int currentVer = Integer.parseInt(SinaReaderApp.getInstance().versionCode);
		                if( currentVer < 270337) {
		                	settings.clearHtmlTemplateLastModifyTime();
		                }
		                
		                try {
			            	// A null or empty format leaves the existing template file untouched.
			            	if(!TextUtils.isEmpty(template.format) ) {
			            		// If writing fails, the stored modify time stays old, so the next
			            		// call asks for the template again.
			            		File file = articleCache.getTemplateFile();
			            		if (file.exists()) {
			            			file.delete();
			            		}
			            		file.createNewFile();
			            		FileWriter writer = null;
			            		try {
			            			writer = new FileWriter(file);
			            			// Expects at least one element with class title and one with
			            			// class cont; the first of each gets a fixed id and inline
			            			// style before the whole document is written out.
			            			Document document = Jsoup.parse(template.format);
			            			Element title = document.getElementsByClass("title").get(0);
			            			title.attr("id", "title");
			            			title.attr("style", "font-weight:400");
			            			Element content = document.getElementsByClass("cont").get(0);
			            			content.attr("id", "content");
			            			content.attr("style", "line-height:1.56em");
			            			writer.write(document.toString());
			            			writer.flush();
			            			// The new modify time is stored only after the file is written.
			            			SinaReaderApp.getInstance().appConfig.setHtmlTemplateLastModifyTime(template.lastmodifytime);
			            		} catch (IOException ex) {
			            			ex.printStackTrace();
			            		} finally {
			            			if (writer != null) {
			            				try {
			            					writer.close();
			            				} catch (IOException ex) {
			            					ex.printStackTrace();
			            				}
			            			}
			            		}
			            	}
			            } catch (IOException e) {
			            	e.printStackTrace();
			            }
		            }
		        }
			}

			@Override
			public void onFailure(int requestId, RequestError error) {
				// Failures of a superseded request are ignored, just like its results.
				if (templateRequestId != requestId) {
		            return;
		        }

		        requestManager.removeCallback(this, requestId);
		        Logger.error(logTag, "request the html template failed, msg = " + error.toString());
			}
    	});
    }
    
    /**
     * 加载服务端配置信息，一周执行一次
     */
    public void loadAppConfig() {
        boolean shouldRequestConfig = true;
        // Example: a cached version 6 days 23 hours old gives daysBetween 6 by integer division,
        // so no request is made; at 7 full days it gives 7 and the config is fetched. A cached
        // time in the future gives a negative count and also skips the request.
        int expireDays = 6;
        // An empty version, as on first launch or after clearing, leaves shouldRequestConfig true.
        String cacheCfgVersion = SinaReaderApp.getInstance().appConfig.getConfigInfoVersion();
        try {
            if (!TextUtils.isEmpty(cacheCfgVersion)) {
                // The cached string is the version field of the last DataAppConfigInfo response,
                // read as a yyyyMMddHH timestamp.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH", Locale.CHINA);
                Date cacheDate = formatter.parse(cacheCfgVersion);
                Date curDate = new Date();
                long daysBetween = (curDate.getTime() - cacheDate.getTime()) / (1000L * 60 * 60 * 24);
                if (daysBetween <= expireDays) {
                    shouldRequestConfig = false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable cached version triggers the request, so a successful response can
            // replace it.
            shouldRequestConfig = true;
        }

        if (!shouldRequestConfig) {
            return;
        }

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onComplete(int requestId, Object result) {
                IBaseModel respone = (IBaseModel) result;
                if (configRequestId != requestId) {
                    return;
                }

                requestManager.removeCallback(this, requestId);

                if (null != respone && respone instanceof DataAppConfigInfo) {
                    DataAppConfigInfo configRespone = (DataAppConfigInfo) respone;
                    AppConfigInfo configInfo = configRespone.data;
                    // The version written here is the timestamp the next loadAppConfig call
                    // compares against; the other four values are stored alongside it.
                    SinaReaderApp.getInstance().appConfig.setConfigInfoVersion(configRespone.version);
                    SinaReaderApp.getInstance().appConfig.setCacheExpireInterval(configInfo.cache_expire_interval);
                    SinaReaderApp.getInstance().appConfig.setUpdateAlertInterval(configInfo.update_alert_interval);
                    SinaReaderApp.getInstance().appConfig.setArticleShareViewUrl(configInfo.getArticleShareformatUrl());
                    SinaReaderApp.getInstance().appConfig.setArticleFormatVideoUrl(configInfo.getArticleVideoformatUrl());
                    // 兼容老版本，清除数据
                    int currentVer = Integer.parseInt(SinaReaderApp.getInstance().versionCode);
                    // For builds whose versionCode is below 270337, the same five values are also
                    // cleared through settings.
                    if( currentVer < 270337) {
                        settings.clearConfigInfoVersion();
                        settings.clearCacheExpireInterval();
                        settings.clearUpdateAlertInterval();
                        settings.clearArticleShareViewUrl();
                        settings.clearArticleFormatVideoUrl();
                    }
                }
            }

            @Override
            public void onFailure(int requestId, RequestError error) {
            	// Only logs; it does not compare configRequestId or call removeCallback.
            	Logger.error(logTag, "requestAppConfigInfo onFailure : " + error.toString());
            }

        };
        // The returned id is what onComplete compares against.
        configRequestId = requestManager.getConfiguration(callback);
    }

    /**
     * 登陆guest账号
     */
    public void initGuestAccount(boolean useGuestAccount) {
    	// Passing false skips the login and only reports daily activity through requestDau.
    	if (useGuestAccount) {
	        // The login type is set to guest before the request, whatever its outcome.
	        SinaReaderApp.getInstance().account.login_type = Account.LOGIN_TYPE_GUEST;
	    	HashMap<String, String> params = new HashMap<String, String>();
	        // deviceId must hold at least 32 characters or substring throws; only its first 32 are
	        // sent as did.
	        String did = SinaReaderApp.getInstance().deviceId.substring(0, 32);
	        params.put("did", did);
	        // The checktoken is a FileNameUtils hash of a string built around did, so it changes
	        // with the device id.
	        params.put("checktoken", FileNameUtils.hash("/" + did + "/obiewtoh"));
	        loginRequestId = requestManager.guestLogin(params, new RequestCallback() {
	
	            @Override
	            public void onComplete(int requestId, Object result) {
	                IBaseModel respone = (IBaseModel) result;
	                if (loginRequestId != requestId) {
	                    return;
	                }
	
	                requestManager.removeCallback(this, requestId);
	
	                if (null != respone && respone instanceof GuestLoginRespone) {
	                    GuestLoginRespone loginRespone = (GuestLoginRespone) respone;
	                    // An errno of -200 or any non-empty errmsg counts as a failed login; the
	                    // account is left unchanged and only requestDau runs.
	                    if (loginRespone.errno == -200 || !TextUtils.isEmpty(loginRespone.errmsg)) {
	                    	Logger.error(logTag, "initGuestAccount failed : " + loginRespone.errmsg);
	                    	SinaReaderApp.getInstance().requestDau();
	                    } else {
	                        Logger.debug(logTag, "guest login 成功 uid " + loginRespone.uid);
	                        PushTokenUploader.getInstance().uploadToken(loginRespone.uid);
	                        SinaReaderApp.getInstance().setVisitorId(loginRespone.uid);
	                        // The uid and gsid are copied into the shared account before it is
	                        // saved and passed to switchDatabase; the daily-activity and
	                        // initial-data requests follow the switch.
	                        SinaReaderApp.getInstance().account.uid = loginRespone.uid;
	                        SinaReaderApp.getInstance().account.gsid = loginRespone.gsid;
	                        SinaReaderApp.getInstance().settings.setAccountLastLoginUid(loginRespone.uid);
	                        SinaReaderApp.getInstance().loginManager.saveAccount(SinaReaderApp.getInstance().account);
                        SinaReaderApp.getInstance().switchDatabase(SinaReaderApp.getInstance().account);
	                        
	                        SinaReaderApp.getInstance().requestDau();
	                        SinaReaderApp.getInstance().requestInitData();
	                    }
	                }
	            }
	
	            @Override
	            public void onFailure(int requestId, RequestError error) {
	                Logger.error(logTag, "initGuestAccount onFailure : " + error.toString());
	                // A transport failure triggers requestInitData but not requestDau, the reverse
	                // of the error-response branch.
	                SinaReaderApp.getInstance().requestInitData();
	            }
	        });
    	} else {
    		SinaReaderApp.getInstance().requestDau();
    	}
    }

    /**
     * 检查app升级信息
     */
    public void checkAppUpdate() {
        String currentVerStr = SinaReaderApp.getInstance().versionCode;
        Logger.debug(logTag, "currentVerStr : " + currentVerStr);
        int currentVer = Integer.parseInt(currentVerStr);
        // latestVersion is the value AppVersionCallback stored after an earlier check, so a
        // pending update is known before this launch's check returns.
        int latestVersion = appConfig.getAppLatestVersion();
        if (latestVersion > currentVer) {
            SinaReaderApp.getInstance().isFirstRun = true;
            // Loaded from the app_newinfo row that AppVersionCallback wrote; it is null if that
            // table is empty.
            SinaReaderApp.getInstance().newAppInfo = getLatestAppInfo();
        } else {
            SinaReaderApp.getInstance().isFirstRun = false;
            
            // 删除旧的安装包文件
            if(currentVer < 266240){
            	new Thread(new Runnable(){
    				@Override
    				public void run() {
    					String mDeviceBodyRoot = SinaReaderApp.getInstance().articleManager.articleBodyDir.getParentFile().getAbsolutePath();
    					File file = new File(mDeviceBodyRoot, "SinaReader_"+ latestVersion +".apk");
    					if (file.exists()) {
    						file.delete();
    					}
    					
    					String mDeviceHTMLRoot = SinaReaderApp.getInstance().articleManager.htmlDir.getParentFile().getAbsolutePath();
    					file = new File(mDeviceHTMLRoot, "SinaReader_"+ latestVersion +".apk");
    					if (file.exists()) {
    						file.delete();
    					}
    				}
        		}).start();
            }
        }

        // 获取最新app版本及升级信息
        boolean requestNewversion = true;
        long lastCheckTime = appConfig.getAppLatestCheckUpdateTime();
        // A stored time of 0 means no check was ever recorded, so the request is made.
        if (lastCheckTime != 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > lastCheckTime) {
                // Example: a last check 3.5 days ago gives interval 3; with alertInterval 2 a
                // request is made, and with 3 or 0 it is not. If lastCheckTime is not earlier than
                // now, the request is always made.
                int interval = (int) ((currentTime - lastCheckTime) / (1000L * 60L * 60L * 24L));
                int alertInterval = SinaReaderApp.getInstance().appConfig.getUpdateAlertInterval();
                if (alertInterval == 0 || interval <= alertInterval) {
                    requestNewversion = false;
                }
            }
        }
        
        if (requestNewversion) {
        	requestAppVersion(currentVer);
        }
    }
    
    /**
     * 请求app最新版本信息
     */
    public int requestAppVersion(int currentVersion) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The server receives versionCode as a string; the already parsed currentVersion goes only
        // to the callback for comparison.
        params.put("app_current_version", SinaReaderApp.getInstance().versionCode);
        RequestCallback appVersionCallback = new AppVersionCallback(this, currentVersion);
        versionRequestId = requestManager.checkVersion(params, appVersionCallback);
        // The check time is stamped as soon as the request is issued, whether or not it succeeds.
        // A failed check therefore waits out the alert interval like a successful one.
        appConfig.setAppLatestCheckUpdateTime(System.currentTimeMillis());
        
        // 兼容老版本，清除数据
        int currentVer = Integer.parseInt(SinaReaderApp.getInstance().versionCode);
        if( currentVer < 270337) {
            settings.clearAppLatestCheckUpdateTime();
        }
        // Returns the same id that AppVersionCallback compares against.
        return versionRequestId;
    }

    /**
     * 加载启动背景图
     */
    public void loadLaunchBackground() {
        // LaunchBackgroundCallback decides whether the image is new and schedules its download.
        backgroundRequestId = requestManager.getLaunchBackground(new LaunchBackgroundCallback(this));
    }
    
    /**
     * Reads the newest app_newinfo row by datetime and fills title, summary, url and version.
     * Returns null when the table is empty or no cursor comes back.
     */
    NewAppInfo getLatestAppInfo() {
        Cursor cursor = SinaReaderApp.getInstance().cacheManager.getWritableDb().rawQuery(
                "SELECT * FROM app_newinfo ORDER BY datetime DESC LIMIT 1", null);
        NewAppInfo appinfo = null;
        if (null != cursor && cursor.moveToFirst()) {
            appinfo = new NewAppInfo();
            appinfo.title = cursor.getString(cursor.getColumnIndex("title"));
            appinfo.summary = cursor.getString(cursor.getColumnIndex("summary"));
            appinfo.url = cursor.getString(cursor.getColumnIndex("url"));
            appinfo.version = cursor.getInt(cursor.getColumnIndex("version"));
            cursor.close();
        }
        
        return appinfo;
    }
    
    /**
     * Saves one downloaded splash image and records it. BackgroundDownloadTask creates each
     * instance with its own AsyncHttpClient.
     */
    final class SplashImageDownloader extends AsyncHttpResponseHandler {
    	private String fileUrl;
    	private LaunchBackground launchBackground;
    	private AsyncHttpClient asyncHttpClient;
    	
        public SplashImageDownloader(String url, LaunchBackground bg, AsyncHttpClient client) {
        	fileUrl = url;
        	launchBackground = bg;
        	asyncHttpClient = client;
        }
        
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // 图片缓存
            	File file = new File(SinaReaderApp.getInstance().articleManager.getLaunchImageDir(), FileNameUtils.toFileName(fileUrl));
            	// A file already present under the name toFileName derives from the URL is not
            	// rewritten, but the URL and database row are still recorded.
            	if (!file.exists()) {
            		file.createNewFile();
            		FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						fos.write(responseBody);
					} catch (Exception e) {
						e.printStackTrace();
						if (e instanceof IOException) {
							throw (IOException) e;
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
            	}

            	// 保存图片地址
            	SinaReaderApp.getInstance().appConfig.setSplashUrl(fileUrl);
            	
                // 更新数据库
                ContentValues launchbgCV = new ContentValues();
                // This lastmodifytime becomes the newest stored value that
                // LaunchBackgroundCallback compares with, so the same image is not fetched again.
                launchbgCV.put("lastmodifytime", launchBackground.lastmodifytime);
                launchbgCV.put("lowpic", launchBackground.lowpic);
                launchbgCV.put("highpic", launchBackground.highpic);
                SQLiteDatabase db = SinaReaderApp.getInstance().cacheManager.getWritableDb();
                db.insert("launch_bg", null, launchbgCV);
            } catch (IOException e) {
            	// An IOException while creating or writing the file skips the URL and database
            	// steps and deletes the image file. A later response then still sees the image as
            	// new.
            	Logger.errorWithThrowable(logTag, "download splash save error", e);
            	try {
            		SinaReaderApp.getInstance().articleManager.getLaunchImageFile(fileUrl).delete();
				} catch (Exception ex) {
					 Logger.errorWithThrowable(logTag, "download splash delete error", e);
					 ex.printStackTrace();
				}
            }
            
            // The client serves only this download, so its idle connections are closed on both
            // success and failure.
            asyncHttpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.error(logTag, "download splash error! " + error);
            asyncHttpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		}
    }
}
