/*
 * Brings idle users back: scheduleCallBack sets one wake-up alarm seven days ahead that broadcasts
 * the CALL_USER_BACK action, and onReceive turns that broadcast into a local notification. When
 * the network is up, the app is in the background and push is enabled, it announces the latest
 * subscribed article. Only when there is no latest article does it fall back to the first
 * guess-love entry whose article file is cached. Each scheduleCallBack call cancels and re-sets
 * the alarm, so it fires seven days after the most recent call.
 */
package com.sina.sinareader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.push.PushAlertManager;
import com.sina.sinareader.push.PushLocalModel;
import com.sina.sinareader.push.PushLocalType;

import java.util.List;

public class CallLazyUserReceiver extends BroadcastReceiver {
	

	private final static Intent callBackIntent = new Intent("com.sina.sinareader.receiver.CALL_USER_BACK");
	private static AlarmManager alarmManager;
	/**
	 * Built once, at class load, from the application instance. cancel and set both use this same
	 * PendingIntent, which is what lets cancel match the earlier alarm.
	 */
	private static PendingIntent callBackPendingIntent = 
			PendingIntent.getBroadcast(SinaReaderApp.getInstance(), 0, callBackIntent, 0);
	
	/**
	 * 启动定时回访机制(回访时间7天后)
	 */
	public static void scheduleCallBack() {
		
		if (alarmManager == null) {
			alarmManager = (AlarmManager) SinaReaderApp.getInstance().getSystemService(
			        Context.ALARM_SERVICE);
		}
		
		if (alarmManager == null) {
			alarmManager = (AlarmManager) SinaReaderApp.getInstance().getSystemService(
					Context.ALARM_SERVICE);
		}
		
		// 取消之前已有的定时器，避免重复注册
		alarmManager.cancel(callBackPendingIntent);
		
		Logger.debug("CallLazyUserReceiver", "cancelCallBack then reCallBack later");
		// 7L keeps the product in long arithmetic: 7*24*60*60*1000 gives 604,800,000 ms, which is
		// added to the current wall-clock time; RTC_WAKEUP wakes the device at that moment.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis()+ 7L*24*60*60*1000,
				callBackPendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a network nothing is shown, and onReceive never re-sets the alarm itself.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return;
		}
		
		
		// All of these must hold: the expected action, the app in the background, and push enabled
		// in settings.
		if (intent != null
				&& intent.getAction().equals("com.sina.sinareader.receiver.CALL_USER_BACK")
				&& CommonUtils.isAppInBackground(context)
				&& SinaReaderApp.getInstance().settings.isPushServiceEnabled()) {
			
			Logger.debug("CallLazyUserReceiver", "notifiy lazy user!!!");
			
			MySubscribeWidthArticleModel mLast = SinaReaderApp
					.getInstance().subscribeSyncManager.loadLatestArticle();
			
			if (null != mLast) {
				boolean isNotify = false;
				// Notifies only when the first article has both a title and an id. If the
				// latest-article model exists but fails this test, nothing is sent and the
				// guess-love fallback is not tried either.
				if (null != mLast.info && mLast.info.size() > 0
						&& !TextUtils.isEmpty(mLast.info.get(0).article_title)
						&& !TextUtils.isEmpty(mLast.info.get(0).article_id)) {
					isNotify = true;
				}
				if (isNotify) {
					PushAlertManager pushAlertManager = PushAlertManager.getInstance(context);
					PushLocalModel mData = new PushLocalModel();
					
					mData.setArticleId(mLast.info.get(0).article_id);
					mData.setArticleTitle(mLast.info.get(0).article_title);
					mData.setBlogUid(mLast.blog_uid);
					mData.setBlogUserNick(mLast.user_nick);
					mData.setPushContent(context.getString(R.string.push_content_call_user_back, mLast.info.get(0).article_title));
					mData.setPushType(PushLocalType.CallUser_Back);
					
					pushAlertManager.notifyLocal(mData);
				}
				
			}else{
				// This branch runs only when loadLatestArticle returned null.
				List<GuessLoveModel> mDatas = SinaReaderApp.getInstance().guessLoveCache.queryGuessLove(0, 12);
				if (mDatas.size() > 0) {

					GuessLoveModel mCacheArticle = null;
					boolean isFind = false;

					// Keeps list order and stops at the first entry whose article is cached
					// locally; if none is cached, no notification is sent.
					for (GuessLoveModel mGuessLoveModel : mDatas) {
						boolean isCache = CommonUtils.isFileCached(mGuessLoveModel.article_id);
						if (isCache) {
							isFind = true;
							mCacheArticle = mGuessLoveModel;
							break;
						}
					}

					if (isFind && mCacheArticle != null) {

						PushAlertManager pushAlertManager = PushAlertManager.getInstance(context);
						PushLocalModel mData = new PushLocalModel();

						mData.setArticleId(mCacheArticle.article_id);
						mData.setArticleTitle(mCacheArticle.article_title);
						mData.setBlogUid(mCacheArticle.blog_uid);
						mData.setBlogUserNick(mCacheArticle.user_nick);
						mData.setPushContent(context.getString(R.string.push_content_call_user_back, mCacheArticle.article_title));
						mData.setPushType(PushLocalType.CallUser_Back);
						
						pushAlertManager.notifyLocal(mData);
					}
				}

			}
			
		}
	}

}
