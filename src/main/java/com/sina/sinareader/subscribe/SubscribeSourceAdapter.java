/*
 * Backs a list of subscription sources, where each row shows a portrait, nickname, subscriber
 * count and an add button drawn from the source's subscribe_state: 1 shows the subscribed icon, 2
 * a progress bar, anything else a clickable add icon. Tapping add sets the source to 2, records it
 * in pendingSources under its blog_uid and hands a SubscribeManagementModel to the guest subscribe
 * manager. The result arrives later through onSubscribeSucceeded or onSubscribeFailed with the
 * same blog_uid; these update the pending model and redraw the list. Tapping the row opens the
 * source's page, and for sources not yet subscribed it also registers them as pending.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.PortraitView;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SubscribeSourceAdapter extends BaseAdapter {
	private Context context;
	private List<SubscribeSourceModel> items;
	/**
	 * Sources waiting for a subscribe result, keyed by blog_uid; a second entry for the same uid
	 * replaces the first. Entries are removed only by onSubscribeSucceeded or onSubscribeFailed.
	 */
	private Map<String, SubscribeSourceModel> pendingSources = new HashMap<String, SubscribeSourceModel>();

	public SubscribeSourceAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<SubscribeSourceModel>();
	}

	/**
	 * A null list is ignored and the current rows stay. The list is kept by reference, so the
	 * callbacks below change the caller's own model objects.
	 */
	public void setItems(List<SubscribeSourceModel> items) {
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
		// The row index serves as the id, so an id can point to a different source after setItems.
		return position;
	}

	/**
	 * Reads the source from the row's tag set in getView. An unsubscribed source is recorded as
	 * pending before its page opens, so a later onSubscribeSucceeded for that blog_uid marks this
	 * row as subscribed.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SubscribeSourceModel source = (SubscribeSourceModel) v.getTag();
			if (source.subscribe_state != 1)
				pendingSources.put(source.blog_uid, source);
			Intent intent = IntentFactory.subscribeSourceIntent(context, source.blog_uid, source.user_nick, source.user_pic,
					source.subscribe_count);
			context.startActivity(intent);
		}
	};

	/**
	 * Attached to the add layout, which carries the source as its tag and contains the progress
	 * bar and add icon looked up below. If the network or count check fails, the handler shows a
	 * toast and returns, leaving the row unchanged.
	 */
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				ToastUtil.showShortText(context, context.getString(R.string.network_unavailable));
				return;
			}
			SubscribeManager subscribeManager = SinaReaderApp.getInstance().guestSubscribeManager;
			int subscribeCount = SubscribeManager.loadAllSubscribed().size();
			// With 200 or more existing subscriptions the request is refused; 199 still allows one
			// more.
			if (subscribeCount >= 200) {
				ToastUtil.showShortText(context,
						String.format(context.getString(R.string.subscribe_max_count), 200));
				return;
			}
			ProgressBar processBar = (ProgressBar) v.findViewById(R.id.process_bar_adding_subscribe);
			ImageView addImage = (ImageView) v.findViewById(R.id.image_view_add_subscribe);
			processBar.setVisibility(View.VISIBLE);
			addImage.setVisibility(View.GONE);
			SubscribeSourceModel source = (SubscribeSourceModel) v.getTag();
			source.subscribe_state = 2;
			// Clearing the listener and setting state 2 stop a second tap from sending another
			// request before the result arrives; getView also leaves the listener off while the
			// state is 2.
			v.setOnClickListener(null);
			pendingSources.put(source.blog_uid, source);
			SubscribeManagementModel subscribe = new SubscribeManagementModel();
			subscribe.blog_uid = source.blog_uid;
			subscribe.user_nick = (source.user_nick);
			subscribe.user_pic = (source.user_pic);
			subscribe.subscribe_count = source.subscribe_count;
			SinaReaderApp.getInstance().guestSubscribeManager.addSubscribe(subscribe);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View popularItemView = null;
		// Rows are recycled, so every colour, image and listener is reapplied on each call, not
		// only when a row is inflated.
		if (convertView == null) {
			popularItemView = LayoutInflater.from(context).inflate(R.layout.item_list_subscribe_source, null);
		} else {
			popularItemView = convertView;
		}
		FrameLayout addSubscribeLayout = (FrameLayout) popularItemView.findViewById(R.id.layout_add_subscribe);
		PortraitView portraitView = (PortraitView) popularItemView.findViewById(R.id.portrait_view);
		ImageView subscribeSourcePic = portraitView.getImageView();
		ImageView addImage = (ImageView) popularItemView.findViewById(R.id.image_view_add_subscribe);
		TextView subscribeSourceNameText = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_name);
		TextView subscribeSourceCountText = (TextView) popularItemView.findViewById(R.id.text_view_subscribe_count);
		TextView seperateLine = (TextView) popularItemView.findViewById(R.id.tv_subscribe_source_item_seprate_line);
		ProgressBar processBar = (ProgressBar) popularItemView.findViewById(R.id.process_bar_adding_subscribe);
		int defaultPicRes;
		if (SinaReaderApp.getInstance().nightMode) {
			popularItemView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_subscribe_source_item_bg_color)));
			portraitView.setCoverResource(R.drawable.image_portrait_cover_night);
			portraitView.setNightMode(true);
			subscribeSourceNameText.setTextColor(context.getResources().getColor(
					R.color.night_subscribe_source_item_subscribe_name_text_color));
			subscribeSourceCountText.setTextColor(context.getResources().getColor(
					R.color.night_subscribe_source_item_subscribe_count_text_color));
			seperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_subscribe_source_item_subscribe_seprate_line_color)));
			defaultPicRes = R.drawable.night_icon_portrait_media;
		} else {
			popularItemView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_bg_color)));
			portraitView.setCoverResource(R.drawable.image_portrait_cover_white);
			portraitView.setNightMode(false);
			subscribeSourceNameText.setTextColor(context.getResources().getColor(
					R.color.subscribe_source_item_subscribe_name_text_color));
			subscribeSourceCountText.setTextColor(context.getResources().getColor(
					R.color.subscribe_source_item_subscribe_count_text_color));
			seperateLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.subscribe_source_item_subscribe_seprate_line_color)));
			defaultPicRes = R.drawable.icon_portrait_media;
		}
		final SubscribeSourceModel source = items.get(position);
		popularItemView.setTag(source);
		// Both the row and the add layout carry the source as their tag, for the two click
		// listeners.
		addSubscribeLayout.setTag(source);
		String url = source.user_pic;

		ImageLoader.getInstance().display(subscribeSourcePic, url, defaultPicRes, null);
		subscribeSourceNameText.setText(source.user_nick);
		String format = context.getString(R.string.subscribed_count);
		subscribeSourceCountText.setText(String.format(format, source.subscribe_count));
		popularItemView.setOnClickListener(itemClickListener);
		if (source.subscribe_state == 1) {// 已经订阅
			processBar.setVisibility(View.GONE);
			addImage.setVisibility(View.VISIBLE);
			addSubscribeLayout.setOnClickListener(null);
			if (SinaReaderApp.getInstance().nightMode)
				addImage.setImageResource(R.drawable.night_icon_had_subscribed);
			else
				addImage.setImageResource(R.drawable.icon_had_subscribed);
		} else if (source.subscribe_state == 2) { // 正在订阅
			processBar.setVisibility(View.VISIBLE);
			addImage.setVisibility(View.GONE);
			addSubscribeLayout.setOnClickListener(null);
		} else {
			// Any state other than 1 or 2, including the 0 set on failure, lands here and turns
			// the add button back on.
			processBar.setVisibility(View.GONE);
			addImage.setVisibility(View.VISIBLE);
			addSubscribeLayout.setOnClickListener(addClickListener);
			if (SinaReaderApp.getInstance().nightMode)
				addImage.setImageResource(R.drawable.night_icon_add_subscribe_of_source);
			else
				addImage.setImageResource(R.drawable.icon_add_subscribe_of_source);
		}
		return popularItemView;
	}

	/**
	 * A blog_uid not in pendingSources is ignored. The count is raised locally, so a source
	 * showing 41 shows 42 after the redraw, and state 1 switches the row to the subscribed icon.
	 */
	public void onSubscribeSucceeded(String blogUid) {
		SubscribeSourceModel source = pendingSources.remove(blogUid);
		if (source == null)
			return;
		source.subscribe_count++;
		source.subscribe_state = 1;
		notifyDataSetChanged();
	}

	/**
	 * Resets the state to 0 so the next getView shows the add icon and its listener again; the
	 * count is left as it was.
	 */
	public void onSubscribeFailed(String blogUid) {
		SubscribeSourceModel source = pendingSources.remove(blogUid);
		if (source == null)
			return;
		source.subscribe_state = 0;
		notifyDataSetChanged();
	}
}
