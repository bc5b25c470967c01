/*
 * Builds the rows of a subscription-management list grouped under letter headers, taken from the
 * first character of each model's user_pinyin. rebuildSections reorders the model list and fills
 * the section titles and start positions together. getView, the SectionIndexer methods and the
 * pinned-header callbacks all read those parallel structures. The setters must therefore go
 * through rebuildSections whenever the models change. Row taps open the source page. Delete-button
 * taps are passed to an OnCancelSubscribeListener and reported as a statistic.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.PortraitView;
import com.sina.sinareader.common.viewsupport.phlistview.PinnedHeaderListView;
import com.sina.sinavideo.core.cache.ImageLoader;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SubscribeManagementAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {
	/** 存储数据源的列表 */
	private List<SubscribeManagementModel> models;

	/** 存储标签列表 */
	private List<String> sectionTitles;

	/** 存储位置索引 */
	private Map<String, Integer> sectionIndexMap;

	/** 存储按拼音首字母分组后的列表 */
	private Map<String, List<SubscribeManagementModel>> groupedItems;

	/** 存储每组的起始位置 */
	private List<Integer> sectionPositions;

	/** 上下文 */
	private Context context;

	/**
	 * Read only in getView, so a change shows once rows are bound again.
	 */
	private boolean deleteVisible;

	private OnCancelSubscribeListener cancelListener;

	private Handler handler = new Handler();

	/**
	 * Builds the sections immediately, so models must not be null here, unlike setModels, which
	 * swaps null for an empty list.
	 */
	public SubscribeManagementAdapter(Context context, List<SubscribeManagementModel> models) {
		this.context = context;
		this.models = models;
		rebuildSections();
	}

	public void setModels(List<SubscribeManagementModel> models) {
		if (models == null) {
			models = new ArrayList<SubscribeManagementModel>();
		}
		this.models = models;
		// Sections are rebuilt before the notify so that rebinding rows sees the new grouping and
		// order.
		rebuildSections();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int section = getSectionForPosition(position);
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_list_subscribe_management, null);
		}
		// The holder is rebuilt from the row's views on every call, so recycled and freshly
		// inflated rows are bound the same way.
		holder = new ViewHolder(convertView);
		// Only a section's first row shows the letter: with starts [0, 2, 5], rows 0, 2 and 5 show
		// it and the others hide it.
		if (getPositionForSection(section) == position) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(sectionTitles.get(section));
		} else {
			holder.letter.setVisibility(View.GONE);
		}

		// Every colour and icon is set in both branches, so a recycled row that was last bound
		// under the other theme is fully restyled.
		if (SinaReaderApp.getInstance().nightMode) {
			convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_common_bg_color)));
			holder.letter.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_subscribe_management_header_bg_color)));
			holder.letter.setTextColor(context.getResources().getColor(
					R.color.night_subscribe_management_header_text_color));
			holder.portraitView.setCoverResource(R.drawable.image_portrait_cover_night);
			holder.portraitView.setNightMode(true);
			holder.ivDeleteSubscribe.setImageResource(R.drawable.night_icon_delete_subscribe);
			holder.tvSubscribeName.setTextColor(context.getResources().getColor(
					R.color.night_subscribe_management_item_name_text_color));
			holder.tvSubscribeCount.setTextColor(context.getResources().getColor(
					R.color.night_subscribe_management_item_subscribe_count_text_color));
			holder.subscribeSepreateSmallLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.night_subscribe_management_item_seprate_small_line_color)));
		} else {
			convertView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.common_bg_color)));
			holder.letter.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.subscribe_management_header_bg_color)));
			holder.letter.setTextColor(context.getResources().getColor(R.color.subscribe_management_header_text_color));
			holder.portraitView.setCoverResource(R.drawable.image_portrait_cover_white);
			holder.portraitView.setNightMode(false);
			holder.ivDeleteSubscribe.setImageResource(R.drawable.icon_delete_subscribe);
			holder.tvSubscribeName.setTextColor(context.getResources().getColor(
					R.color.subscribe_management_item_name_text_color));
			holder.tvSubscribeCount.setTextColor(context.getResources().getColor(
					R.color.subscribe_management_item_subscribe_count_text_color));
			holder.subscribeSepreateSmallLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
					R.color.subscribe_management_item_seprate_small_line_color)));
		}
		final SubscribeManagementModel model = models.get(position);
		// Also passed to the image loader as its placeholder, so an empty or still-loading picture
		// shows the same theme-matched default.
		final int defRes = SinaReaderApp.getInstance().nightMode ? R.drawable.night_icon_portrait_media
				: R.drawable.icon_portrait_media;

		if (TextUtils.isEmpty(model.user_pic)) {
			holder.ivHead.setImageResource(defRes);
		} else {
			ImageLoader.getInstance().display(holder.ivHead, model.user_pic, defRes, null);
		}
		holder.tvSubscribeName.setText(model.user_nick);
		holder.tvSubscribeCount.setText(String.valueOf(model.subscribe_count));

		if (deleteVisible) {
			holder.ivDeleteSubscribe.setVisibility(View.VISIBLE);
		} else {
			holder.ivDeleteSubscribe.setVisibility(View.GONE);
		}
		// Both the row and its delete button carry the model, which the shared click listeners
		// read back from the clicked view.
		holder.ivDeleteSubscribe.setTag(model);
		convertView.setTag(model);
		holder.ivDeleteSubscribe.setOnClickListener(cancelClickListener);
		convertView.setOnClickListener(itemClickListener);
		return convertView;
	}

	/**
	 * One listener serves all rows; it relies on getView having tagged the row with its model
	 * before it can be clicked.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SubscribeManagementModel model = (SubscribeManagementModel) v.getTag();
			Intent intent = IntentFactory.subscribeSourceIntent(context, model.blog_uid, model.user_nick,
					model.user_pic, model.subscribe_count);
			context.startActivity(intent);
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Offline, only a toast is shown: the listener is not called and nothing is reported.
			if (NetworkUtils.isNetworkAvailable(context)) {
				SubscribeManagementModel model = (SubscribeManagementModel) v.getTag();
				if (cancelListener != null) {
					cancelListener.onCancelSubscribe(model);
				}
				// The statistic is sent even when no cancel listener is set.
				StatReporter.report("READ_Cancel_Subscribe", "READ_Cancel_Subscribe", "sourceid", model.blog_uid,
						"deviceid", SinaReaderApp.getInstance().getAppDeviceId());
			} else {
				ToastUtil.showShort(context, R.string.network_unavailable);
			}
		}
	};

	/**
	 * Looks up the row's views once per bind; ivHead comes from the PortraitView rather than by
	 * its own id.
	 */
	private static class ViewHolder {

		PortraitView portraitView;
		ImageView ivHead;
		TextView tvSubscribeName;
		TextView tvSubscribeCount;
		ImageButton ivDeleteSubscribe;
		TextView letter;
		TextView subscribeSepreateSmallLine;

		ViewHolder(View view) {
			portraitView = (PortraitView) view.findViewById(R.id.portrait_view);
			ivHead = portraitView.getImageView();
			ivDeleteSubscribe = (ImageButton) view.findViewById(R.id.image_view_delete_subscribe);
			tvSubscribeName = (TextView) view.findViewById(R.id.text_view_subscribe_name);
			tvSubscribeCount = (TextView) view.findViewById(R.id.text_view_subscribe_count);
			letter = (TextView) view.findViewById(R.id.text_view_section);
			subscribeSepreateSmallLine = (TextView) view.findViewById(R.id.tv_subscribe_mangment_seprate_line);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passes the first visible row so the list can restyle its pinned header; other list types
		// are ignored.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// The returned state is 0 for a hidden header, 1 for a normal header, and 2 for a header
		// being pushed up by the next group.
		if (position < 0) {
			// 不显示悬停标题
			return 0;
		}
		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);
		// With starts [0, 2, 5], row 4 is in section 1, the next start is 5, and 4 == 5 - 1 gives
		// state 2. The last section gets -1 as its next start, so it stays 1.
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			// 当前组最后一项，标题被下一组顶起
			return 2;
		}
		// 正常显示悬停标题
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		int section = getSectionForPosition(position);
		// getSectionForPosition returns -1 for positions outside the list, so the header text is
		// left unchanged then.
		if (section >= 0 && section < getSections().length) {
			String title = (String) getSections()[section];
			((TextView) header).setText(title);
		}
	}

	@Override
	public Object[] getSections() {
		// Returns a new array on every call.
		return this.sectionTitles.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// Any out-of-range section, including the one after the last, yields -1, which
		// getPinnedHeaderState uses to detect the final group.
		if (section >= 0 && section < sectionTitles.size())
			return sectionPositions.get(section);
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position >= 0 && position < getCount()) {
			// A miss returns -(insertion point) - 1, and -index - 2 turns that into the section
			// that starts before the position. With starts [0, 2, 5], position 3 gives -3 and then
			// 1.
			int index = Arrays.binarySearch(sectionPositions.toArray(), position);
			return index >= 0 ? index : -index - 2;
		}
		return -1;
	}

	/**
	 * 此方法会根据拼音全拼首字母的相同分组，并对这个数组进行排序
	 */
	private void rebuildSections() {
		// All four structures are replaced, then models are grouped, titles sorted, start rows
		// summed, and finally the list is reordered to match.
		sectionTitles = new ArrayList<String>();
		groupedItems = new HashMap<String, List<SubscribeManagementModel>>();
		sectionPositions = new ArrayList<Integer>();
		sectionIndexMap = new HashMap<String, Integer>();
		int count = models.size();
		String firstLetter = null;
		// 《此循环按拼音首字母分组》
		for (int i = 0; i < count; i++) {
			String pinyinChar = models.get(i).user_pinyin;
			if (TextUtils.isEmpty(pinyinChar)) {
				// A model with no pinyin is grouped by the first character of the app name string.
				pinyinChar = context.getString(R.string.app_name);
			}
			firstLetter = pinyinChar.substring(0, 1);
			// 非字母开头的字符设置为“#”
			if (!firstLetter.matches("^[a-z,A-Z].*$")) {
				if (sectionTitles.contains("#")) {
					groupedItems.get("#").add(models.get(i));
				} else {
					sectionTitles.add("#");
					List<SubscribeManagementModel> newSection = new ArrayList<SubscribeManagementModel>();
					newSection.add(models.get(i));
					groupedItems.put("#", newSection);
				}
			} else {
				if (sectionTitles.contains(firstLetter)) {
					groupedItems.get(firstLetter).add(models.get(i));
				} else {
					sectionTitles.add(firstLetter);
					List<SubscribeManagementModel> newSection = new ArrayList<SubscribeManagementModel>();
					newSection.add(models.get(i));
					groupedItems.put(firstLetter, newSection);
				}
			}
		}
		// 《排序分组标签》
		Collections.sort(sectionTitles);
		// Titles are now in String order, so "#" sorts before uppercase letters and those before
		// lowercase ones; the start rows below follow that order.
		int size = sectionTitles.size();
		int position = 0;
		for (int i = 0; i < size; i++) {
			// 记录每个字母分组的起始位置
			sectionIndexMap.put(sectionTitles.get(i), position);
			// Starts are running totals of group sizes: groups #:2, A:3, B:1 give starts 0, 2 and
			// 5.
			sectionPositions.add(position);
			// 位置+数量
			position += groupedItems.get(sectionTitles.get(i)).size();
		}

		// 《排序#号组》
		List<SubscribeManagementModel> sharpList = groupedItems.get("#");
		int len = 0;// 原始lists中#组的数量
		// The "#" rows are pulled out, sorted on their own and put back at the front below,
		// matching "#" as section 0 starting at row 0.
		if (sharpList != null) {
			len = sharpList.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					// Removal uses the model's equals, taking one matching element per call.
					models.remove(sharpList.get(i));
				}
				Collections.sort(sharpList);// #组排序
			}
		}
		// 《重排lists》
		Collections.sort(models);
		// 《将#组添加回lists前面》
		if (sharpList != null && sharpList.size() > 0) {
			models.addAll(0, sharpList);
		}
	}

	/**
	 * Returns the first row of the titled group, or -1 when the title is not a current section.
	 */
	public int getSectionIndex(String key) {
		if (sectionIndexMap.get(key) != null)
			return sectionIndexMap.get(key);
		else {
			return -1;
		}
	}

	/**
	 * Does not notify the list; call notifyDataSetChanged or wait for a rebind to show the change.
	 */
	public void setDeleteVisible(boolean deleteVisible) {
		this.deleteVisible = deleteVisible;
	}

	public void setCancelListener(OnCancelSubscribeListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * Called with the clicked row's model, only when the network check passes.
	 */
	public interface OnCancelSubscribeListener {
		void onCancelSubscribe(SubscribeManagementModel model);
	}

}
