/*
 * Backs the article list of one source; each row shows the title, either the description or a
 * thumbnail, a relative publish time, and different colours for read and unread articles. getView
 * stores each row's model and position as tags. The click listener reads them back, picks a window
 * of neighbouring articles, turns it into a list of blog_uid_article_id keys without the clicked
 * one, and opens the detail screen with that list. A first click on an unread article marks it
 * read in memory at once and writes it to the subscribe cache on one background thread, which
 * release stops.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubscribeSourceHomeAdapter extends BaseAdapter {
	private Context context;
	private List<SubscribeSourceHomeModel> items;
	private ImageLoader imageLoader;
	/**
	 * Single-thread executor created in the constructor, so cache writes run one at a time in
	 * click order until release.
	 */
	private ExecutorService executor;

	/**
	 * Passed unchanged to every detail screen opened from this list.
	 */
	private String sourceNick;

	public SubscribeSourceHomeAdapter(Context context, String sourceNick) {
		this.context = context;
		this.items = new ArrayList<SubscribeSourceHomeModel>();
		imageLoader = ImageLoader.getInstance();
		this.sourceNick = sourceNick;
		executor = Executors.newSingleThreadExecutor();
	}

	public void setItems(List<SubscribeSourceHomeModel> items) {
		if (items != null) {
			this.items = items;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final SubscribeSourceHomeModel model = (SubscribeSourceHomeModel) v.getTag();
			// A click while offline goes through only if the article's file is already cached.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				if (!CommonUtils.isFileCached(model.article_id)) {
					ToastUtil.showShortText(context, context.getString(R.string.network_unavailable));
					return;
				}
			}
			int clickPosition = (Integer) v.getTag(R.id.list_position_key);
			// Take a slice of neighbouring articles around the clicked one for the detail pager
			List<SubscribeSourceHomeModel> workTempList = new ArrayList<SubscribeSourceHomeModel>();
			// The window depends on the clicked index, and with 50 or fewer articles the whole
			// list is used. With 100 articles: index 5 takes 0..49, 15 takes 5..44, 25 and 35 take
			// 15..44, and 45 takes 25..54. Past index 50 the window starts 20 before the click. It
			// ends 10 after the click when at least 10 items follow, and otherwise just before the
			// click; for example, index 60 of 70 takes 40..59.
			if (clickPosition < 11) {// < 11
				if (items.size() > 50) {
					workTempList = items.subList(0, 50);
				} else {
					workTempList = items;
				}
			} else if (clickPosition > 10 && clickPosition < 21) {
				if (items.size() > 50) {
					workTempList.addAll(items.subList(clickPosition - 10, clickPosition + 30));
				} else {
					workTempList = items;
				}
			} else if (clickPosition > 20 && clickPosition < 31) {
				if (items.size() > 50) {
					workTempList.addAll(items.subList(clickPosition - 10, clickPosition + 20));
				} else {
					workTempList = items;
				}
			} else if (clickPosition > 30 && clickPosition < 41) {
				if (items.size() > 50) {
					workTempList.addAll(items.subList(clickPosition - 20, clickPosition + 10));
				} else {
					workTempList = items;
				}
			} else if (clickPosition > 40 && clickPosition < 51) {
				if (items.size() > 50) {
					if (items.size() > (clickPosition + 10)) {
						workTempList.addAll(items.subList(clickPosition - 20, clickPosition + 10));
					} else {
						workTempList.addAll(items.subList(clickPosition - 20, clickPosition));
					}
				} else {
					workTempList = items;
				}
			} else {
				Logger.debug("SubscribeSourceHomeAdapter", "ClickPosition: " + clickPosition + " and ListSize is : " + items.size());
				if (items.size() > (clickPosition + 10)) {
					workTempList.addAll(items.subList(clickPosition - 20, clickPosition + 10));
				} else {
					workTempList.addAll(items.subList(clickPosition - 20, clickPosition));
				}
			}
			// Keys join blog_uid and article_id with an underscore. The clicked article is skipped
			// by comparing article ids, so every entry with that id is left out.
			ArrayList<String> refId = new ArrayList<String>();
			int size = workTempList.size();
			for (int i = 0; i < size; i++) {
				SubscribeSourceHomeModel homeModel = workTempList.get(i);
				if (!(homeModel.getArticle_id().equals(model.article_id)))
					refId.add(homeModel.blog_uid + "_" + homeModel.article_id);
			}
			// Setting is_read before the cache write lets the notifyDataSetChanged at the end
			// recolour the row at once. The cache is written only on the first click of an unread
			// article.
			if (model.is_read != 1) {
				model.is_read = 1;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						SinaReaderApp.getInstance().subscribeCache.updateArticle(model, model.blog_uid, model.article_id);
					}
				});
			}
			// clickPosition is the index in the full list, sent along with the key list and the
			// source label string.
			Intent intent = IntentFactory.articleDetailListIntent(context, model.blog_uid, model.article_id, model.article_title,
					model.article_desc, model.article_pic, sourceNick, refId, "Source_Article_List", null, clickPosition);
			context.startActivity(intent);
			notifyDataSetChanged();
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View popularItemView = null;
		if (convertView == null) {
			popularItemView = LayoutInflater.from(context).inflate(R.layout.item_list_subscribe_source_home, null);
		} else {
			popularItemView = convertView;
		}
		ImageView subscribeSourceHomeImage = (ImageView) popularItemView.findViewById(R.id.image_view_subscribe_source_home_image);
		ImageView subscribeSourceHomeImageCover = (ImageView) popularItemView
				.findViewById(R.id.image_view_subscribe_source_home_image_cover);
		TextView subscribeSourceHomeTitleText = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_source_home_item_title);
		TextView subscribeSourceHomeDescText = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_source_home_item_desc);

		TextView subscribeSourceHomeTimeText = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_source_home_time);
		TextView subscribeSourceHomeBottomLine = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_source_home_bottom_line);

		// The separator under the last row is hidden; it is set for every row because rows are
		// recycled.
		if (position == items.size() - 1) {
			subscribeSourceHomeBottomLine.setVisibility(View.GONE);
		} else
			subscribeSourceHomeBottomLine.setVisibility(View.VISIBLE);
		SubscribeSourceHomeModel itemModel = items.get(position);

		String thumbnailUrl = PictureUrls.getThumbnailUrl(itemModel.article_pic);

		// A thumbnail is used only when the derived URL is non-empty and image_show_type is not 0;
		// otherwise the description takes the image's place.
		if (TextUtils.isEmpty(thumbnailUrl) || itemModel.image_show_type == 0) {
			subscribeSourceHomeDescText.setVisibility(View.VISIBLE);
			subscribeSourceHomeImage.setVisibility(View.GONE);
			subscribeSourceHomeImageCover.setVisibility(View.GONE);
		} else {
			subscribeSourceHomeDescText.setVisibility(View.GONE);
			subscribeSourceHomeImage.setVisibility(View.VISIBLE);
			// In night mode a cover view is shown over the thumbnail and a night placeholder is
			// shown while it loads.
			if (SinaReaderApp.getInstance().nightMode) {
				subscribeSourceHomeImageCover.setVisibility(View.VISIBLE);
				imageLoader.display(subscribeSourceHomeImage, thumbnailUrl, R.drawable.night_image_default_feed_small, null);
			} else {
				subscribeSourceHomeImageCover.setVisibility(View.GONE);
				imageLoader.display(subscribeSourceHomeImage, thumbnailUrl, R.drawable.image_default_feed_small, null);
			}
		}
		subscribeSourceHomeTitleText.setText(itemModel.article_title);
		subscribeSourceHomeDescText.setText(itemModel.article_desc);

		String relativeTime = CommonUtils.formatRelativeDate(itemModel.article_pubdate, context);
		subscribeSourceHomeTimeText.setText(relativeTime);
		if (SinaReaderApp.getInstance().nightMode) {
			subscribeSourceHomeBottomLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_guess_love_item_seprate_line_color)));
			// Read articles use one colour for title, description and time; unread ones use a
			// separate colour for each text.
			if (itemModel.is_read == 1) {
				subscribeSourceHomeTitleText
						.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				subscribeSourceHomeDescText.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				subscribeSourceHomeTimeText.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
			} else {
				subscribeSourceHomeTitleText.setTextColor(context.getResources().getColor(
						R.color.night_guess_love_item_title_text_color));
				subscribeSourceHomeDescText.setTextColor(context.getResources()
						.getColor(R.color.night_guess_love_item_desc_text_color));
				subscribeSourceHomeTimeText.setTextColor(context.getResources().getColor(
						R.color.night_guess_love_time_text_color));
			}
		} else {
			subscribeSourceHomeBottomLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.guess_love_item_seprate_line_color)));
			if (itemModel.is_read == 1) {
				subscribeSourceHomeTitleText.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				subscribeSourceHomeDescText.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				subscribeSourceHomeTimeText.setTextColor(context.getResources().getColor(R.color.common_readed_color));
			} else {
				subscribeSourceHomeTitleText.setTextColor(context.getResources().getColor(R.color.guess_love_item_title_text_color));
				subscribeSourceHomeDescText.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
				subscribeSourceHomeTimeText.setTextColor(context.getResources().getColor(R.color.guess_love_time_text_color));
			}
		}
		// itemClickListener reads these tags back, and it casts the value under list_position_key
		// to Integer.
		popularItemView.setTag(itemModel);
		popularItemView.setTag(R.id.list_position_key, position);
		popularItemView.setOnClickListener(itemClickListener);
		return popularItemView;
	}

	/**
	 * Stops the background cache writer and interrupts any write in progress. Call it once the
	 * list is no longer used; the isShutdown check skips a repeated call.
	 */
	public void release() {
		if (!executor.isShutdown())
			executor.shutdownNow();
	}
}
