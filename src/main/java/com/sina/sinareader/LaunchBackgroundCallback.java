/*
 * Handles the launch background response. It compares the server's lastmodifytime with the newest
 * row in launch_bg, picks the low or high picture by screen width, and schedules
 * BackgroundDownloadTask one second later on the loader's handler.
 */
package com.sina.sinareader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sina.sinareader.common.model.LaunchBackground;
import com.sina.sinareader.common.model.json.DataLaunchBackground;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

final class LaunchBackgroundCallback implements RequestCallback {
    final AppStartupLoader loader;

    @Override
    public void onComplete(int requestId, Object result) {
        IBaseModel respone = (IBaseModel) result;
        if (loader.backgroundRequestId != requestId) {
            return;
        }

        loader.requestManager.removeCallback(this, requestId);

        if (null != respone && respone instanceof DataLaunchBackground) {
            DataLaunchBackground lbRespone = (DataLaunchBackground) respone;

            SQLiteDatabase db = SinaReaderApp.getInstance().cacheManager.getWritableDb();
            String sql = "SELECT * FROM launch_bg ORDER BY lastmodifytime DESC LIMIT 1";
            Cursor cursor = db.rawQuery(sql, null);
            // An empty table leaves 0, so any positive server time counts as newer.
            long lastmodifytime = 0;
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    lastmodifytime = cursor.getLong(cursor.getColumnIndex("lastmodifytime"));
                }
            }
            cursor.close();

            LaunchBackground lb = lbRespone.data;
            // Equal times skip the download, so a background already recorded by
            // SplashImageDownloader is not fetched again.
            if (lastmodifytime < lb.lastmodifytime) {
                String fileUrl = null;
                boolean loadLowPic = false;
                // Example: a screen width of 480 selects lowpic; 720 or more selects highpic.
                if (SinaReaderApp.getInstance().screenWidth < 720) {
                    loadLowPic = true;
                }
                fileUrl = loadLowPic ? lb.lowpic : lb.highpic;

                // If the chosen URL is empty, nothing is scheduled, even when the other resolution
                // is present.
                if (!TextUtils.isEmpty(fileUrl)) {
                    // 延迟下载图片
                	loader.handler.postDelayed(new BackgroundDownloadTask(this, fileUrl, lb), 1000);
                }
            }
        }
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
        // Failures of a superseded request are ignored; otherwise the callback is only
        // unregistered.
        if (loader.backgroundRequestId != requestId) {
            return;
        }

        loader.requestManager.removeCallback(this, requestId);
    }

    LaunchBackgroundCallback(AppStartupLoader loader) {
        this.loader = loader;
    }
}
