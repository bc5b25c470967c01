/*
 * Builds Intents that open the app's screens, with arguments packed into a Bundle under string
 * keys that the target activities read. Each builder is static and returns a fresh Intent without
 * starting it. jumpRouteIntent routes an incoming Intent to one of four activities by its "jump"
 * extra and carries all of its extras across unchanged.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.JumpIntentActivity;
import com.sina.sinareader.MainActivity;
import com.sina.sinareader.article.ArticleDetailActivity;
import com.sina.sinareader.share.SinaWeiboShareActivity;
import com.sina.sinareader.subject.ArticleListOfSubjectActivity;
import com.sina.sinareader.subscribe.SubscribeCenterActivity;
import com.sina.sinareader.subscribe.SubscribeSourceHomeNewActivity;

import java.util.ArrayList;

public final class IntentFactory {

	public static Intent mainIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a non-Activity context, such as a
	 * receiver or service.
	 */
	public static Intent jumpIntent(Context context) {
		Intent intent = new Intent(context, JumpIntentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * ACTION_VIEW with only data set leaves the choice of handling app to the system.
	 */
	public static Intent viewUriIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		return intent;
	}

	public static Intent subscribeCenterIntent(Context context, String categoryId) {
		Intent intent = new Intent(context, SubscribeCenterActivity.class);

		Bundle bundle = new Bundle();
		// A null or empty categoryId is left out, so the receiver sees no key rather than an empty
		// string; the bundle is attached either way.
		if (!TextUtils.isEmpty(categoryId)) {
			bundle.putString("category_id", categoryId);
		}

		intent.putExtras(bundle);
		return intent;
	}

	public static Intent articleDetailIntent(Context context, String blogUid, String articleId, String articleTitle,
			String articleDesc, String articlePic, String sourceNick, String from) {
		Intent intent = new Intent(context, ArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("blog_uid", blogUid);
		bundle.putString("article_id", articleId);
		bundle.putString("article_title", articleTitle);
		bundle.putString("article_desc", articleDesc);
		bundle.putString("article_pic", articlePic);
		// The source nickname travels under the key "title".
		bundle.putString("title", sourceNick);
		bundle.putString("from", from);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Carries the same keys as articleDetailIntent plus the list context: topicId under
	 * "subject_id", the position and the ids in "data_list".
	 */
	public static Intent articleDetailListIntent(Context context, String blogUid, String articleId,
			String articleTitle, String articleDesc, String articlePic, String sourceNick, ArrayList<String> dataList,
			String from, String topicId, int position) {
		Intent intent = new Intent(context, ArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("blog_uid", blogUid);
		bundle.putString("article_id", articleId);
		bundle.putString("article_title", articleTitle);
		bundle.putString("article_desc", articleDesc);
		bundle.putString("article_pic", articlePic);
		bundle.putString("title", sourceNick);
		bundle.putString("from", from);
		bundle.putString("subject_id", topicId);
		bundle.putInt("position", position);
		bundle.putStringArrayList("data_list", dataList);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent subjectArticleListIntent(Context context, String subjectId, String subjectTitle) {
		Intent intent = new Intent(context, ArticleListOfSubjectActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("subject_id", subjectId);
		bundle.putString("subject_title", subjectTitle);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent subscribeSourceIntent(Context context, String blogUid, String sourceNick, String sourcePic,
			long subCount) {
		Intent intent = new Intent(context, SubscribeSourceHomeNewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("blog_uid", blogUid);
		bundle.putString("user_nick", sourceNick);
		bundle.putString("user_pic", sourcePic);
		// Stored as a long, so the receiver must read it with getLong.
		bundle.putLong("subscribe_count", subCount);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent weiboShareIntent(Context context, String articleId, String title, String summary,
			String author, String source, String pic, boolean onlyImageShare) {
		Intent intent = new Intent(context, SinaWeiboShareActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("article_id", articleId);
		bundle.putString("title", title);
		bundle.putString("summary", summary);
		bundle.putString("author", author);
		// The source is passed under "url" and the picture under "image".
		bundle.putString("url", source);
		bundle.putString("image", pic);
		bundle.putBoolean("only_image_share", onlyImageShare);
		intent.putExtras(bundle);
		return intent;
	}

	// 推送跳转逻辑：文章详情；订阅源文章列表；专题文章列表；订阅分类

	public static Intent jumpRouteIntent(Context context, Intent intent) {
		// Stays null when "jump" is missing or unrecognised, so callers must check. E.g. jump
		// "Special_Topic" yields an ArticleListOfSubjectActivity Intent carrying every extra,
		// "jump" included.
		Intent targetIntent = null;
		String jump = intent.getStringExtra("jump");
		if ("Article_Content".equals(jump)) {
			Bundle bundle = intent.getExtras();

			targetIntent = new Intent(context, ArticleDetailActivity.class);
			targetIntent.putExtras(bundle);
		} else if ("Source_Article_List".equals(jump)) {
			Bundle bundle = intent.getExtras();

			targetIntent = new Intent(context, SubscribeSourceHomeNewActivity.class);
			targetIntent.putExtras(bundle);

		}else if ("Special_Topic".equals(jump)) {
			Bundle bundle = intent.getExtras();

			targetIntent = new Intent(context, ArticleListOfSubjectActivity.class);
			targetIntent.putExtras(bundle);
			
		}
		else if ("Subscribe_Category".equals(jump)) {
			Bundle bundle = intent.getExtras();
			targetIntent = new Intent(context, SubscribeCenterActivity.class);
			targetIntent.putExtras(bundle);
		}
		return targetIntent;
	}
}
