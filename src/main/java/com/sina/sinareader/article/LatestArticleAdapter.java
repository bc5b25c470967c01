/*
 * Feeds the latest-articles list, where each row uses either an image layout (thumbnail plus
 * title) or a text layout (title plus description). Colours for the divider and text, and an image
 * cover overlay, switch with night mode. getTotalHeight sums fixed dimension values per entry to
 * estimate the full list height without measuring rows. Clicking a row opens the article detail
 * screen, passing title, description and picture. setNightMode refreshes the list, but setArticles
 * does not, so the caller must notify.
 */
package com.sina.sinareader.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.common.model.LatestArticleModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

final public class LatestArticleAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private List<LatestArticleModel> articles;
	private boolean nightMode;

	public LatestArticleAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		articles = new ArrayList<LatestArticleModel>();
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list reference and does not refresh the list on its own.
	 */
	public void setArticles(List<LatestArticleModel> articles) {
		this.articles = articles;
	}

	/**
	 * Adds one dimension per entry based on image_show_type and text length. Type 1 adds the
	 * image-row height. For type 0, a description of at most 21 characters with a title of at most
	 * 16 adds height_1, both longer adds height_3, and any mix adds height_2. Example: a
	 * 30-character description and a 10-character title add height_2. Other type values add
	 * nothing.
	 */
	public int getTotalHeight() {
		int height = 0;
		if (articles != null) {
			for (LatestArticleModel ref : articles) {
				if (ref.image_show_type == 0) {//隐藏图片
					if(ref.article_desc.length() <= 21 && ref.article_title.length() <= 16){
						height += context.getResources().getDimensionPixelOffset(R.dimen.article_latest_item_hideimg_height_1);
					}
					else if (ref.article_desc.length() > 21 && ref.article_title.length() > 16){
						height += context.getResources().getDimensionPixelOffset(R.dimen.article_latest_item_hideimg_height_3);
					}
					else{
						height += context.getResources().getDimensionPixelOffset(R.dimen.article_latest_item_hideimg_height_2);
					}
				}
				else if (ref.image_show_type == 1){//显示图片
					height += context.getResources().getDimensionPixelOffset(R.dimen.article_latest_item_showimg_height);
				}
			}
		}
		return height;
	}

	@Override
	public int getCount() {
		// A null list yields no rows.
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
		// Reuses the recycled row and inflates only when none is supplied.
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_article_latest, null);
		}
		
		// 分割线
		View line = view.findViewById(R.id.latest_article_list_line);
		// The last row hides its divider; with 5 articles, only position 4 does.
		if (position >= articles.size() - 1) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}
		
		LatestArticleModel item = articles.get(position);
		// A null entry collapses the row; the visible branch resets visibility for recycled rows
		// that were hidden before.
		if (item != null) {
			view.setVisibility(View.VISIBLE);
			
			RelativeLayout layoutShowImage = (RelativeLayout)view.findViewById(R.id.layout_latest_article_list_show_image);
			RelativeLayout layoutHideImage = (RelativeLayout)view.findViewById(R.id.layout_latest_article_list_hide_image);
			
			// The image layout needs both type 1 and a non-empty article_pic; every other entry
			// falls to the text layout.
			if (item.image_show_type == 1 && !TextUtils.isEmpty(item.article_pic)){//显示图片
				layoutShowImage.setVisibility(View.VISIBLE);
				layoutHideImage.setVisibility(View.GONE);
				TextView tv = (TextView)view.findViewById(R.id.text_view_latest_article_title);
				ImageView iv = (ImageView)view.findViewById(R.id.image_view_latest_article);
				ImageView ivCover = (ImageView)view.findViewById(R.id.image_view_latest_article_cover);
				
				// The placeholder drawable shows until the picture arrives.
				ImageLoader.getInstance().display(iv, item.article_pic, R.drawable.image_default_feed_small, null);
				// In night mode an overlay view is shown over the thumbnail.
				if (nightMode) {
					ivCover.setVisibility(View.VISIBLE);
				} else {
					ivCover.setVisibility(View.GONE);
				}
				tv.setText(item.article_title);
				if (nightMode) {
					tv.setTextColor(context.getResources().getColor(R.color.article_detail_text_color_night));
					line.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#242424")));
				} else {
					tv.setTextColor(context.getResources().getColor(R.color.article_detail_line_color_night));
					line.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e8e8e8")));
				}
			}
			else{
				layoutShowImage.setVisibility(View.GONE);
				layoutHideImage.setVisibility(View.VISIBLE);
				TextView tvTitle = (TextView)view.findViewById(R.id.text_view_latest_article_hide_image_title);
				TextView tvDesc = (TextView)view.findViewById(R.id.text_view_latest_article_hide_image_desc);
				tvTitle.setText(item.article_title);
				tvDesc.setText(item.article_desc);
				if (nightMode) {
					tvTitle.setTextColor(context.getResources().getColor(R.color.article_detail_text_color_night));
					tvDesc.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
					line.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#242424")));
				} else {
					tvTitle.setTextColor(context.getResources().getColor(R.color.article_detail_line_color_night));
					// The description colour is the same resource in both modes; only the title
					// and divider change.
					tvDesc.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
					line.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e8e8e8")));
				}
			}
			
		} else {
			view.setVisibility(View.GONE);
		}

		// The tag carries the entry so the shared click listener can find which article was
		// clicked.
		view.setTag(item);
		view.setOnClickListener(itemClickListener);
		return view;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LatestArticleModel model = (LatestArticleModel) v.getTag();
			Intent intent = IntentFactory.articleDetailIntent(
					context,
					model.blog_uid,
					model.article_id,
					model.article_title, 
					model.article_desc, 
					model.article_pic, 
					context.getString(R.string.article_related_reading),
					"Article_Content");
			context.startActivity(intent);
		}
	};
}
