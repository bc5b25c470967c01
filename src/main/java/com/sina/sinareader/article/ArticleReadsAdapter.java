/*
 * Feeds a list of related-reading articles, one row per entry, each showing the title, a divider
 * line and a flag view whose colours depend on night mode. Rows whose entry is null or has an
 * empty title are hidden but still count toward getCount. All rows share one click listener. It
 * reads the clicked entry back from the row's tag, opens the article detail screen and sends
 * analytics and stat reports. It sends one extra report when the adapter was built with the
 * "Guess_You_Like" tag. setNightMode refreshes the list itself, but after setArticles the caller
 * must call notifyDataSetChanged.
 */
package com.sina.sinareader.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.util.IntentFactory;
import com.umeng.analytics.MobclickAgent;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.List;

final public class ArticleReadsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private List<Article.ArticleReadsInfo> articles;
	private boolean nightMode;
	/**
	 * Tag given at construction; it is read only on click to decide whether the extra
	 * "Guess_You_Like" report is sent.
	 */
	private String sourceTag;

	/**
	 * Starts with an empty list so getCount is 0 until setArticles is called. The tag must not be
	 * null, because the click listener calls equals on it.
	 */
	public ArticleReadsAdapter(Context context, String tag) {
		this.context = context;
		this.sourceTag = tag;
		inflater = LayoutInflater.from(context);
		articles = new ArrayList<Article.ArticleReadsInfo>();
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list reference as given and does not notify the list, so the caller must
	 * trigger a refresh.
	 */
	public void setArticles(List<Article.ArticleReadsInfo> articles) {
		this.articles = articles;
	}

	@Override
	public int getCount() {
		return articles == null ? 0 : articles.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end returns null instead of throwing.
		if (position < articles.size()) {
			return articles.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int id) {
		// The row position doubles as its id.
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reuses the recycled row when one is passed in and inflates a new one only when none is.
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_article_readsinfo, null);
		}
		TextView tv = (TextView) view
				.findViewById(R.id.text_view_article_title);
		View line = view.findViewById(R.id.reads_info_list_line);
		View flag = view.findViewById(R.id.reads_info_flag);
		Article.ArticleReadsInfo item = articles.get(position);
		// A null entry or empty title collapses the row with GONE; the else branch must reset
		// visibility because recycled rows may have been hidden before.
		if (item != null && !TextUtils.isEmpty(item.article_title)) {
			view.setVisibility(View.VISIBLE);
			tv.setText(item.article_title);
			if (nightMode) {
				tv.setTextColor(context.getResources().getColor(
						R.color.article_detail_text_color_night));
				line.setBackgroundColor(Color.parseColor("#242424"));
				flag.setBackgroundColor(Color.parseColor("#595959"));
			} else {
				tv.setTextColor(context.getResources().getColor(
						R.color.article_detail_line_color_night));
				line.setBackgroundColor(Color.parseColor("#e8e8e8"));
				flag.setBackgroundColor(Color.parseColor("#999999"));
			}
		} else {
			view.setVisibility(View.GONE);
		}

		// The tag carries the entry so the shared listener can tell which article was clicked.
		view.setTag(item);
		view.setOnClickListener(itemClickListener);

		return view;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Article.ArticleReadsInfo model = (Article.ArticleReadsInfo) v.getTag();
			Intent intent = IntentFactory.articleDetailIntent(context,
					model.blog_uid, model.article_id, model.article_title,
					null, null,
					context.getString(R.string.article_related_reading),
					"Article_Content");
			context.startActivity(intent);
			MobclickAgent.onEvent(context, "aboutarticle_open");
			
			// Guests are reported with an empty login id; signed-in accounts send their uid.
			String loginuid = "";
			if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_GUEST) {
				loginuid = "";
			} else {
				loginuid = SinaReaderApp.getInstance().account.uid;
			}
			StatReporter.report("READ_Related",
								"READ_Related", 
								"articleid", model.article_id, 
								"sourceid", model.blog_uid, 
								"deviceid", SinaReaderApp.getInstance().getAppDeviceId(), 
								"vsuid", SinaReaderApp.getInstance().getVisitorId(), 
								"ssouid", loginuid);
			
			// This report uses account.uid directly, even for guests, and the deviceId field
			// rather than getAppDeviceId() as used above.
			if(sourceTag.equals("Guess_You_Like")){
				StatReporter.report("READ_ULikeRelatedAriticlesClick", 
									"READ_ULikeRelatedAriticlesClick", 
									"loginuid", SinaReaderApp.getInstance().account.uid, 
									"deviceid", SinaReaderApp.getInstance().deviceId, 
									"articleid", model.article_id);
			}
		}
	};

}
