/*
 * Handles the checkVersion response. When the server reports a version above currentVersion, it
 * records the new version in the app state, in AppConfig and in the app_newinfo table. It then
 * posts VersionBroadcastTask one second later. Otherwise, and on any failure, it sends
 * app_new_version_action with code 2.
 */
package com.sina.sinareader;

import android.content.ContentValues;
import android.os.Bundle;

import com.sina.sinareader.common.model.NewAppInfo;
import com.sina.sinareader.common.model.json.DataAppNewVersion;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

final class AppVersionCallback implements RequestCallback {

    final AppStartupLoader loader;
    final int currentVersion;

    @Override
    public void onComplete(int requestId, Object result) {
        IBaseModel respone = (IBaseModel) result;
        // A response to a superseded check is dropped without any event.
        if (loader.versionRequestId != requestId) {
            return;
        }

        loader.requestManager.removeCallback(this, requestId);

        // A null response, one of another type, or one with null data sends no event at all.
        if (null != respone && respone instanceof DataAppNewVersion) {
            NewAppInfo appinfo = ((DataAppNewVersion) respone).data;
            if (null == appinfo) {
                return;
            }

            // Example: with currentVersion 270000, a reported version 270400 takes this branch,
            // while 270000 or lower sends no_update.
            if (appinfo.version > currentVersion) {
                SinaReaderApp.getInstance().isFirstRun = true;
                SinaReaderApp.getInstance().newAppInfo = appinfo;

                loader.appConfig.setAppLatestVersion(appinfo.version);
                // 兼容老版本，清除数据
                int currentVer = Integer.parseInt(SinaReaderApp.getInstance().versionCode);
                if( currentVer < 270337) {
                    loader.settings.clearAppLatestVersion();
                }
                // 更新app info数据库
                SinaReaderApp.getInstance().cacheManager.getWritableDb().delete("app_newinfo", null, null);
                ContentValues appNewinfoCV = new ContentValues();
                appNewinfoCV.put("title", appinfo.title);
                appNewinfoCV.put("summary", appinfo.summary);
                appNewinfoCV.put("url", appinfo.url);
                appNewinfoCV.put("version", appinfo.version);
                appNewinfoCV.put("datetime", appinfo.datatime);
                SinaReaderApp.getInstance().cacheManager.getWritableDb().insert("app_newinfo", null, appNewinfoCV);

                // Delaying the broadcast by 1000 ms on the loader's handler runs it on that
                // handler's thread after the database write.
                loader.handler.postDelayed(new VersionBroadcastTask(this), 1000);
            } else {
            	Bundle b = new Bundle();
            	b.putString("message", "no_update");
                SinaReaderApp.getInstance().getEventBus().sendWithBundle("app_new_version_action",
                        2, b);
            }
        }
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
        // No request-id comparison is made here, so any failure delivered to this callback emits
        // the event.
        loader.requestManager.removeCallback(this, requestId);
        Bundle b = new Bundle();
        // Only a ParseException adds message and request_id; other errors send an empty bundle.
        if (error instanceof ParseException) {
        	b.putString("message", ((ParseException)error).getMessage());
        	b.putInt("request_id", requestId);
        }
        SinaReaderApp.getInstance().getEventBus().sendWithBundle("app_new_version_action",
                2, b);
    }

    AppVersionCallback(AppStartupLoader startupLoader, int version) {
        this.loader = startupLoader;
        this.currentVersion = version;
    }
}
