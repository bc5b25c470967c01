/*
 * Flattens a list of subscribed sources, each carrying its articles, into one list of display
 * rows: a header row per source, a status row when a source has no articles, then one row per
 * article. setData builds these rows and records, for each header row's position, the index of its
 * source in the input list. getItemViewType returns each row's showType, and getView uses it to
 * pick one of six layouts and to apply day or night colours. Clicks read the row model stored as
 * the view's tag: headers clear the source's modified flag and open the source, type-4 status rows
 * ask for a refresh over the event bus, and article rows are marked read on a single background
 * thread before their detail screen opens. Long clicks on a header find the source model through
 * the position map and hand it to a callback, and clear() empties all this state and shuts the
 * executor down.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel.ArticleItemModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.viewsupport.PortraitView;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 频道列表适配器，用于在频道列表界面显示频道列表数据
 */
public final class MySubscribeAdapter2 extends BaseSubscribeAdapter<MySubscribeWidthArticleModel> {

	/**
	 * Copy of the list last passed to setData; read only by the long-click listener, using indices
	 * taken from itemSourceIndex.
	 */
	private List<MySubscribeWidthArticleModel> sourceModels = new ArrayList<MySubscribeWidthArticleModel>();
	/**
	 * The flattened rows, one per list position; getCount, getItemViewType and getView all index
	 * into it, so it must stay in step with what the ListView was last told.
	 */
	private List<MySubscribeUIOfListModel> listItems = new ArrayList<MySubscribeUIOfListModel>();
	/**
	 * Keys are positions of header rows (showType 0) only, and values are indices into
	 * sourceModels. Example: source A with two articles, then source B, gives rows 0 (A header),
	 * 1, 2 (A articles), 3 (B header), so the map holds 0→0 and 3→1.
	 */
	private SparseArray<Integer> itemSourceIndex = new SparseArray<Integer>();
	/**
	 * A single worker thread, so read-flag writes from article clicks leave the UI thread and run
	 * one at a time in the order they were clicked.
	 */
	private ExecutorService executor;

	public MySubscribeAdapter2(Context context) {
		super(context);
		showTopLine = false;
		// The executor is created once per adapter and is only shut down by clear().
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void setData(List<MySubscribeWidthArticleModel> models) {
		sourceModels.clear();
		itemSourceIndex.clear();
		// Null input leaves an empty row list and an empty sourceModels, so getCount returns 0.
		if (models == null) {
			listItems = new ArrayList<MySubscribeUIOfListModel>();
		} else {
			// Copies the caller's list into a new list, so adding to or removing from the caller's
			// list later does not shift the indices held in itemSourceIndex.
			sourceModels = new ArrayList<MySubscribeWidthArticleModel>(models);
			if (listItems == null) {
				listItems = new ArrayList<MySubscribeUIOfListModel>();
			} else {
				listItems.clear();
			}
			// sourceIndex counts sources, while listItems.size() counts rows; the two differ once
			// any source has added its article or status rows.
			int sourceIndex = 0;
			for (MySubscribeWidthArticleModel model : models) {
				MySubscribeUIOfListModel item = new MySubscribeUIOfListModel();
				item.articlePicList = new ArrayList<String>();
				item.blogUid = model.blog_uid;
				item.userNick = model.user_nick;
				item.userPic = model.user_pic;
				item.showType = 0;
				item.isModify = model.is_modify;
				// The subscriber count is narrowed from long to int by the cast.
				item.subscribeCount = (int) model.be_subscribed_num;
				List<ArticleItemModel> articles = model.getInfo();
				if (articles != null && articles.size() > 0) {
					// The header's time is taken from the first article's publish date; with no
					// articles it stays unset and getView hides the time.
					item.articlePubdate = articles.get(0).article_pubdate;
				}
				listItems.add(item);
				// Stores the header's row position (the last index just added) against the
				// source's index, for the long-click lookup.
				itemSourceIndex.put(listItems.size() - 1, sourceIndex);
				sourceIndex++;
				int articleIndex = 0;
				// A source with no articles gets one status row. template_style 1 gives type 4
				// with a title and a description, 2 gives type 5 with a title only, and any other
				// value gives type 4 whose description stays unset. The status row has no blogUid
				// or picture list.
				if (articles == null || articles.size() == 0) {
					MySubscribeUIOfListModel statusItem = new MySubscribeUIOfListModel();
					switch (model.template_style) {
					case 1:
						statusItem.articleTitle = SinaReaderApp.getInstance().getString(R.string.source_is_subscribed_tip);
						statusItem.articleDesc = SinaReaderApp.getInstance().getString(
								R.string.my_subscribe_source_need_refresh_article_tip);
						statusItem.showType = 4;
						break;
					case 2:
						statusItem.articleTitle = SinaReaderApp.getInstance()
								.getString(R.string.my_subscribe_source_no_article_tip);
						statusItem.showType = 5;
						break;
					default:
						statusItem.articleTitle = SinaReaderApp.getInstance().getString(
								R.string.my_subscribe_source_need_refresh_article_tip);
						statusItem.showType = 4;
						break;
					}
					listItems.add(statusItem);
					articleIndex = 1;
				}
				if (articles != null) {
					// Each article row copies the source's uid, nick and portrait so a click can
					// open the article without reaching back to the header row.
					for (ArticleItemModel article : articles) {
						MySubscribeUIOfListModel articleItem = new MySubscribeUIOfListModel();
						articleItem.articlePicList = new ArrayList<String>();
						articleItem.blogUid = model.blog_uid;
						articleItem.userNick = model.user_nick;
						articleItem.userPic = model.user_pic;
						articleItem.articleId = article.article_id;
						articleItem.articleTitle = article.article_title;
						articleItem.articleDesc = article.article_desc;
						articleItem.articlePicList.add(article.article_pic);
						articleItem.articlePubdate = article.article_pubdate;
						// articleIndex is the article's 0-based position within its source; the
						// click handler maps it to an is_read1, is_read2 or is_read3 column.
						articleItem.articleIndex = articleIndex;
						// image_show_type 0, 1 and 2 become view types 1 (no image), 2 (one image)
						// and 3 (three images); any other value leaves showType at the row model's
						// default.
						switch (article.image_show_type) {
						case 0:
							articleItem.showType = 1;
							break;
						case 1:
							articleItem.showType = 2;
							break;
						case 2:
							articleItem.showType = 3;
							break;
						}
						// Only the value 1 is treated as read when getView picks colours.
						articleItem.isRead = article.is_read;
						listItems.add(articleItem);
						articleIndex++;
					}
				}
			}
		}
		// Tells the ListView to requery getCount and rebind every visible row against the new
		// listItems.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached through listItems and the view tags, not through getItem, which always
		// returns null here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case 0: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscribe_source_info, null);
			}
			MySubscribeUIOfListModel item = listItems.get(position);
			View layoutContent = convertView.findViewById(R.id.layout_my_subscribe_list_source_info_content);
			PortraitView portraitView = (PortraitView) convertView.findViewById(R.id.portrait_view);
			ImageView ivPortrait = portraitView.getImageView();
			TextView tvSourceName = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_source_name);
			TextView tvTime = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_article_time);
			ImageView ivDownloadState = (ImageView) convertView
					.findViewById(R.id.image_view_my_subscribe_download_state);
			ImageView ivArrow = (ImageView) convertView.findViewById(R.id.image_view_my_subscribe_arrow);
			TextView tvSeperateLine = (TextView) convertView.findViewById(R.id.tv_my_subscribe_source_info_seprate_line);
			TextView tvTopSeperateLine = (TextView) convertView.findViewById(R.id.tv_my_subscribe_list_seprate_line_top);
			// Colours are reapplied on every bind, because a recycled view may still carry the
			// colours of the other mode.
			if (SinaReaderApp.getInstance().nightMode) {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_guess_love_item_seprate_line_color)));
				tvTopSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				tvSourceName.setTextColor(context.getResources().getColor(
						R.color.night_guess_love_item_title_text_color));
				tvTime.setTextColor(context.getResources().getColor(R.color.night_guess_love_item_desc_text_color));
				ivArrow.setImageResource(R.drawable.night_icon_my_subscribe_arrow);
				portraitView.setCoverResource(R.drawable.image_portrait_cover_night);
				portraitView.setNightMode(true);
			} else {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.guess_love_item_seprate_line_color)));
				tvTopSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				tvSourceName
						.setTextColor(context.getResources().getColor(R.color.guess_love_item_title_text_color));
				tvTime.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
				ivArrow.setImageResource(R.drawable.icon_my_subscribe_arrow);
				portraitView.setCoverResource(R.drawable.image_portrait_cover_white);
				portraitView.setNightMode(false);
			}
			String userPic = item.userPic;
			// Uses the ImageLoader singleton here, while the image branches below use the
			// inherited imageLoader field.
			ImageLoader.getInstance().display(ivPortrait, userPic, R.drawable.icon_portrait_media, null);
			tvSourceName.setText(item.userNick);
			if (!TextUtils.isEmpty(item.articlePubdate)) {
				try {
					// article_pubdate is in seconds and formatTimestamp takes milliseconds, so
					// "1400000000" becomes 1400000000000. A non-numeric value throws inside the
					// try and hides the time instead.
					tvTime.setText(CommonUtils.formatTimestamp(Long.valueOf(item.articlePubdate) * 1000, context));
					tvTime.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					tvTime.setVisibility(View.GONE);
				}
			} else {
				tvTime.setText("");
				tvTime.setVisibility(View.GONE);
			}
			// downloadMode comes from the base class; getDownloadIconRes returns -1 for a source
			// with no known state, and that case hides the icon.
			if (downloadMode) {
				int resId = getDownloadIconRes(item.blogUid);
				if (resId >= 0) {
					ivDownloadState.setImageResource(resId);
					ivDownloadState.setVisibility(View.VISIBLE);
				} else {
					ivDownloadState.setVisibility(View.GONE);
				}
			} else {
				ivDownloadState.setVisibility(View.GONE);
			}
			// The click listener reads the row model from the tag; the position stored under
			// list_position_key is read only by the long-click listener, which only header rows
			// receive.
			convertView.setTag(item);
			convertView.setTag(R.id.list_position_key, position);
			convertView.setOnLongClickListener(itemLongClickListener);
			convertView.setOnClickListener(itemClickListener);
			break;
		}
		case 1: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscribe_no_image, null);
			}
			MySubscribeUIOfListModel item = listItems.get(position);
			View layoutContent = convertView.findViewById(R.id.layout_my_subscribe_list_no_image_content);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_no_image_article_title);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_no_image_article_desc);
			TextView tvSeperateLine = (TextView) convertView
					.findViewById(R.id.text_view_my_subscribe_no_image_bottom_line);
			// The row in the list's last position hides its bottom divider; every other row shows
			// it, so the visibility must be reset in both directions for recycled views.
			if (position == listItems.size() - 1) {
				tvSeperateLine.setVisibility(View.GONE);
			} else {
				tvSeperateLine.setVisibility(View.VISIBLE);
			}
			tvTitle.setText(item.articleTitle);
			tvDesc.setText(item.articleDesc);
			if (SinaReaderApp.getInstance().nightMode) {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTitle.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
					tvDesc.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				} else {
					tvTitle.setTextColor(context.getResources()
							.getColor(R.color.night_guess_love_item_title_text_color));
					tvDesc.setTextColor(context.getResources().getColor(R.color.night_guess_love_item_desc_text_color));
				}
			} else {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTitle.setTextColor(context.getResources().getColor(R.color.common_readed_color));
					tvDesc.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				} else {
					tvTitle.setTextColor(context.getResources().getColor(R.color.guess_love_item_title_text_color));
					tvDesc.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
				}
			}
			convertView.setTag(item);
			convertView.setOnClickListener(itemClickListener);
			break;
		}
		case 2:
		case 3: {
			if (convertView == null) {
				// Types 2 and 3 share this branch and differ only in the layout inflated; both
				// layouts are searched with the same one_image view ids below.
				convertView = LayoutInflater.from(context).inflate(getItemViewType(position) == 3 ? R.layout.item_list_my_subscribe_three_image : R.layout.item_list_my_subscribe_one_image, null);
			}
			MySubscribeUIOfListModel item = listItems.get(position);
			View layoutContent = convertView.findViewById(R.id.layout_my_subscribe_list_one_image_content);
			ImageView imageArticleCommendContent = (ImageView) convertView
					.findViewById(R.id.image_view_my_subscribe_one_image_article_image);
			ImageView imageArticleCommendCover = (ImageView) convertView
					.findViewById(R.id.image_view_my_subscribe_one_image_article_image_cover);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_one_image_article_title);
			TextView tvSeperateLine = (TextView) convertView
					.findViewById(R.id.text_view_my_subscribe_one_image_bottom_line);
			if (position == listItems.size() - 1) {
				tvSeperateLine.setVisibility(View.GONE);
			} else {
				tvSeperateLine.setVisibility(View.VISIBLE);
			}
			// setData puts exactly one picture into each article row's list, so only that first
			// entry is turned into a thumbnail URL and shown.
			final String url = PictureUrls.getThumbnailUrl(item.articlePicList.get(0));
			if (SinaReaderApp.getInstance().nightMode) {
				imageLoader.display(imageArticleCommendContent, url, R.drawable.night_image_default_feed_small,
						null);
			} else {
				imageLoader.display(imageArticleCommendContent, url, R.drawable.image_default_feed_small, null);
			}
			imageArticleCommendContent.setVisibility(View.VISIBLE);
			// The cover image is made visible only in night mode, laid over the article picture.
			if (SinaReaderApp.getInstance().nightMode) {
				imageArticleCommendCover.setVisibility(View.VISIBLE);
			} else {
				imageArticleCommendCover.setVisibility(View.GONE);
			}
			tvTitle.setText(item.articleTitle);
			if (SinaReaderApp.getInstance().nightMode) {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTitle.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				} else {
					tvTitle.setTextColor(context.getResources()
							.getColor(R.color.night_guess_love_item_title_text_color));
				}
			} else {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTitle.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				} else {
					tvTitle.setTextColor(context.getResources().getColor(R.color.guess_love_item_title_text_color));
				}
			}
			convertView.setTag(item);
			convertView.setOnClickListener(itemClickListener);
			break;
		}
		case 4: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscribe_need_refresh, null);
			}
			// Status rows of type 4 show the title as the main tip and the description below it;
			// the description is unset for sources whose template_style is neither 1 nor 2.
			MySubscribeUIOfListModel item = listItems.get(position);
			View layoutContent = convertView.findViewById(R.id.layout_my_subscribe_list_need_refresh_content);
			TextView tvSubscribeSuccessTip = (TextView) convertView
					.findViewById(R.id.text_view_my_subscribe_need_refresh_subscribe_success_tip);
			TextView tvTip = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_need_refresh_tip);
			TextView tvSeperateLine = (TextView) convertView
					.findViewById(R.id.text_view_my_subscribe_need_refresh_bottom_line);
			if (position == listItems.size() - 1) {
				tvSeperateLine.setVisibility(View.GONE);
			} else {
				tvSeperateLine.setVisibility(View.VISIBLE);
			}
			tvSubscribeSuccessTip.setText(item.articleTitle);
			tvTip.setText(item.articleDesc);
			if (SinaReaderApp.getInstance().nightMode) {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvSubscribeSuccessTip.setTextColor(context.getResources().getColor(
							R.color.night_common_readed_color));
					tvTip.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				} else {
					tvSubscribeSuccessTip.setTextColor(context.getResources().getColor(
							R.color.night_guess_love_item_title_text_color));
					tvTip.setTextColor(context.getResources().getColor(R.color.night_guess_love_item_desc_text_color));
				}
			} else {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvSubscribeSuccessTip.setTextColor(context.getResources().getColor(R.color.common_readed_color));
					tvTip.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				} else {
					tvSubscribeSuccessTip.setTextColor(context.getResources().getColor(
							R.color.guess_love_item_title_text_color));
					tvTip.setTextColor(context.getResources().getColor(R.color.guess_love_item_desc_text_color));
				}
			}
			convertView.setTag(item);
			convertView.setOnClickListener(itemClickListener);
			break;
		}
		case 5: {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscribe_no_article, null);
			}
			MySubscribeUIOfListModel item = listItems.get(position);
			// Type 5 looks up the content layout by the same id the no-image branch uses.
			View layoutContent = convertView.findViewById(R.id.layout_my_subscribe_list_no_image_content);
			TextView tvTip = (TextView) convertView.findViewById(R.id.text_view_my_subscribe_no_article_tip);
			TextView tvSeperateLine = (TextView) convertView
					.findViewById(R.id.text_view_my_subscribe_no_article_bottom_line);
			if (position == listItems.size() - 1) {
				tvSeperateLine.setVisibility(View.GONE);
			} else {
				tvSeperateLine.setVisibility(View.VISIBLE);
			}
			tvTip.setText(item.articleTitle);
			if (SinaReaderApp.getInstance().nightMode) {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.night_guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTip.setTextColor(context.getResources().getColor(R.color.night_common_readed_color));
				} else {
					tvTip.setTextColor(context.getResources().getColor(R.color.night_guess_love_item_title_text_color));
				}
			} else {
				convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_overall_bg_color)));
				layoutContent.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.my_subscribe_list_content_bg_color)));
				tvSeperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
						R.color.guess_love_item_seprate_line_color)));
				if (item.isRead == 1) {
					tvTip.setTextColor(context.getResources().getColor(R.color.common_readed_color));
				} else {
					tvTip.setTextColor(context.getResources().getColor(R.color.guess_love_item_title_text_color));
				}
			}
			convertView.setTag(item);
			convertView.setOnClickListener(itemClickListener);
			break;
		}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		MySubscribeUIOfListModel item = listItems.get(position);
		return item.showType;
	}

	@Override
	public int getViewTypeCount() {
		// Six view types, numbered 0 to 5: header, no-image article, one-image article,
		// three-image article, need-refresh status, no-article status.
		return 6;
	}

	@Override
	public void clear() {
		listItems.clear();
		itemSourceIndex.clear();
		sourceModels.clear();
		executor.shutdown();
	}

	@Override
	public int getDownloadIconRes(String sourceUid) {
		int resId = -1;
		Integer state = downloadStates.get(sourceUid);
		if (state != null) {
			switch (state) {
			case 0:
			case -1:
				resId = R.drawable.icon_list_download_state0;
				break;
			case 1:
				resId = R.drawable.icon_list_download_state1;
				break;
			case 2:
				resId = R.drawable.icon_list_download_state2;
				break;
			case 3:
				resId = R.drawable.icon_list_download_state3;
				break;
			case 4:
				resId = R.drawable.icon_list_download_state4;
				break;
			case 5:
				resId = R.drawable.icon_list_download_state5;
				break;
			case 6:
				resId = R.drawable.icon_list_download_state6;
				break;
			case 7:
				resId = R.drawable.icon_list_download_state7;
				break;
			case 8:
				resId = R.drawable.icon_list_download_state8;
				break;
			case 9:
				resId = R.drawable.icon_list_download_state9;
				break;
			case 10:
				resId = R.drawable.icon_list_download_state10;
				break;
			}
		}
		return resId;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final MySubscribeUIOfListModel item = (MySubscribeUIOfListModel) v.getTag();
			if (item != null) {
				switch (item.showType) {
				// Header click: writes is_modify 0 for the source, updates the in-memory row and
				// the per-source flag in settings so the rebind shows the change at once, then
				// opens the source's screen.
				case 0:
					// 打开频道内容界面
					ContentValues cv = new ContentValues();
					cv.put("is_modify", 0);
					SinaReaderApp.getInstance().subscribeSyncManager.updateArticle(item.blogUid, cv);
					item.isModify = 0;
					SinaReaderApp.getInstance().settings.setMySubscribeFlag(item.blogUid, true);
					notifyDataSetChanged();
					Intent intent = IntentFactory.subscribeSourceIntent(context, item.blogUid, item.userNick, item.userPic,
							item.subscribeCount);
					context.startActivity(intent);
					break;
				case 4:
					// Clicking a need-refresh row only broadcasts the refresh action; reloading
					// the list is left to whoever listens for that event.
					SinaReaderApp.getInstance().getEventBus().send("force_refresh_my_subscribe_action", 0);
					break;
				case 5:
					// 无文章时暂时无操作
					break;
				// Article rows (types 1 to 3) land here.
				default:
					// 点击文章的动作，标志为已读
					if (item.isRead != 1) {
						item.isRead = 1;
						executor.execute(new Runnable() {
							@Override
							public void run() {
								// 更新isread字段
								ContentValues cv = new ContentValues();
								// Article indices 0, 1 and 2 map to is_read1, is_read2 and
								// is_read3; for example the second article of a source writes
								// is_read2 = 1. A higher index puts nothing into the values, yet
								// updateArticle and the broadcast still run.
								switch (item.articleIndex) {
								case 0:
									cv.put("is_read1", 1);
									break;
								case 1:
									cv.put("is_read2", 1);
									break;
								case 2:
									cv.put("is_read3", 1);
									break;
								default:
									break;
								}
								SinaReaderApp.getInstance().subscribeSyncManager.updateArticle(item.blogUid, cv);

								// The broadcast carries the source uid and the article's index, so
								// listeners can mark the same article as read in their own copy of
								// the data.
								Bundle bundle = new Bundle();
								bundle.putString("subscribe_source_id", item.blogUid);
								bundle.putInt("article_index", item.articleIndex);
								SinaReaderApp.getInstance().getEventBus()
										.sendWithBundle("my_subscribe_data_update_is_read_action", 0, bundle);
							}
						});
					}
					// The detail screen opens only for rows with an article id; the first picture,
					// when present, is passed as the cover.
					if (!TextUtils.isEmpty(item.articleId)) {
						String coverPicUrl = null;
						if (item.articlePicList != null && !item.articlePicList.isEmpty()) {
							coverPicUrl = item.articlePicList.get(0);
						}
						// intent was declared in the header case, and its scope covers the whole
						// switch; this branch assigns it before use.
						intent = IntentFactory.articleDetailIntent(context, item.blogUid, item.articleId, item.articleTitle,
								item.articleDesc, coverPicUrl, item.userNick, "Source_Article_List");
						context.startActivity(intent);
					}
					notifyDataSetChanged();
					break;
				}
			}
		}
	};
	
	private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			if(itemLongClickCallback!=null){
				int position = (Integer) v.getTag(R.id.list_position_key);
				int sourceModelIndex = itemSourceIndex.get(position);
				// The source is looked up in sourceModels rather than in the row model, because
				// the callback takes the full source model as it was passed to setData.
				MySubscribeWidthArticleModel model = sourceModels.get(sourceModelIndex);
				itemLongClickCallback.onItemLongClick(model);
			}
			return true;
		}
	};
}
