/*
 * Adapts a list of favourites to a list view. Each row shows the title, swaps a delete hotspot and
 * a placeholder according to edit mode, and takes day or night colours. A row click opens the
 * article detail screen. A delete click has two paths: for a guest it removes the favourite from
 * the local table and from this list at once, and for a signed-in user it shows the host's dialog
 * and starts a server delete through the app-wide FavouriteManager. The list, edit mode, night
 * mode and dialog all come from the caller, and only setNightMode refreshes the rows by itself.
 */
package com.sina.sinareader.favourite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public final class FavouriteAdapter extends BaseAdapter {

	private Context context;

	private boolean nightMode;

	private FavouriteManager favouriteManager;

	private boolean editMode;

	private List<Favourite> favourites;

	/**
	 * Id returned by the most recent server delete started from a delete click, exposed through
	 * getRequestId; stays zero until the first signed-in delete.
	 */
	private int requestId;

	private LayoutInflater inflater = null;

	/** 删除收藏时显示的对话框 */
	private Dialog dialog;

	@Override
	public final Object getItem(final int position) {
		// Goes through getFavouriteAt, so a position past the end yields null instead of throwing.
		return getFavouriteAt(position);
	}
	
	public FavouriteAdapter(Context context) {
		this.context = context;
		this.favourites = new ArrayList<Favourite>();
		inflater = LayoutInflater.from(this.context);

		SinaReaderApp app = SinaReaderApp.getInstance();
		// The manager comes from the app singleton, so deletes started here share that manager's
		// pending-request fields with every other caller.
		this.favouriteManager = app.favouriteManager;
	}

	public final List<Favourite> getFavourites() {
		return favourites;
	}

	public final void setFavourites(List<Favourite> datas) {
		// Keeps the caller's list reference, so the guest delete path removes items from that same
		// list. Nothing is redrawn here; the caller has to call notifyDataSetChanged.
		this.favourites = datas;
	}

	public final void setEditMode(boolean b) {
		// Unlike setNightMode this does not refresh, so visible rows keep their old delete-area
		// visibility until they are bound again.
		this.editMode = b;
	}

	public final void setNightMode(boolean b) {
		this.nightMode = b;
		this.notifyDataSetChanged();
	}

	public final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public final int getRequestId() {
		return requestId;
	}

	@Override
	public final int getCount() {
		return favourites.size();
	}

	private Favourite getFavouriteAt(final int position) {
		// Only the upper bound is checked; for example, position 3 on a 3-item list returns null.
		if (position < favourites.size()) {
			return this.favourites.get(position);
		} else {
			return null;
		}
	}

	@Override
	public final long getItemId(final int id) {
		// The row id is simply the position.
		return id;
	}

	/**
	 * Caches the child views of one row. It is stored under a keyed tag because the row's plain
	 * tag slot holds the bound Favourite.
	 */
	static final class ViewHolder {
		TextView titleView;
		/** 取消收藏的点击热区 */
		View deleteClickArea;
		/** 非编辑模式下显示的占位区 */
		View holdPlace;
		/** 取消收藏按钮图标 */
		ImageView deleteButton;
		/** 列表项的整体View */
		View itemLayout;
		/** item下面的分割线 */
		View divider;
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder;
		// 复用ViewHolder，省去重复的findViewById
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_list_myfavourite, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_fav_article_title);

			holder.holdPlace = convertView.findViewById(R.id.view_fav_holdplace);

			holder.deleteClickArea = convertView
					.findViewById(R.id.iv_fav_del_clicklayout);

			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.iv_fav_delbtn);

			holder.itemLayout = convertView.findViewById(R.id.item_fav_layout);

			holder.divider = convertView.findViewById(R.id.item_fav_line);

			// A keyed tag is needed because setTag(data) later in getView overwrites the plain tag
			// on every bind.
			convertView.setTag(R.id.fav_listview_tag_key, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.fav_listview_tag_key);
		}

		Favourite data = getFavouriteAt(position);

		// With null data the title is not set, so a recycled row keeps its previous title.
		if (null != data) {
			holder.titleView.setText(data.article_title);
		}

		if (!editMode) {
			holder.deleteClickArea.setVisibility(View.GONE);
			holder.holdPlace.setVisibility(View.VISIBLE);
		} else {
			holder.deleteClickArea.setVisibility(View.VISIBLE);
			holder.holdPlace.setVisibility(View.GONE);
			// Tagging the hotspot with the Favourite lets deleteClickListener find the item
			// without knowing the position.
			holder.deleteClickArea.setTag(data);
			holder.deleteClickArea.setOnClickListener(deleteClickListener);
		}

		// 设置白天夜间模式
		if (this.nightMode) {
			holder.itemLayout.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#1f1f1f")));
			holder.divider.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#242424")));
			holder.titleView.setTextColor(Color.parseColor("#737373"));
			holder.deleteButton
					.setImageResource(R.drawable.night_icon_delete_subscribe);
		} else {
			holder.itemLayout.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#ffffff")));
			holder.divider.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#dddddd")));
			holder.titleView.setTextColor(Color.parseColor("#333333"));
			holder.deleteButton
					.setImageResource(R.drawable.icon_delete_subscribe);
		}

		// The plain tag carries the Favourite and the keyed tag carries the position;
		// itemClickListener reads both.
		convertView.setTag(data);
		convertView.setTag(R.id.list_position_key, position);
		convertView.setOnClickListener(itemClickListener);

		return convertView;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			Favourite favourite = (Favourite) v.getTag();
			int position = (Integer) v.getTag(R.id.list_position_key);
			Intent detailIntent = IntentFactory.articleDetailIntent(context,
					favourite.blog_uid, favourite.article_id,
					favourite.article_title, null, null,
					context.getString(R.string.common_favourite),
					"Collect_List");

			// The position is added to the extras built by IntentFactory and written back so the
			// detail screen receives the row index.
			Bundle extras = detailIntent.getExtras();
			extras.putInt("position", position);
			detailIntent.putExtras(extras);

			context.startActivity(detailIntent);
		}
	};

	/** 取消收藏的点击事件监听 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			// Offline signed-in users only get a toast. Guests go ahead even when offline because
			// their removal touches only local data.
			if (!NetworkUtils.isNetworkAvailable(context)
					&& !SinaReaderApp.getInstance().account.isGuest) {
				ToastUtil.showShort(context, R.string.network_unavailable);
			} else {
				Favourite favourite = (Favourite) v.getTag();

				boolean isGuest = SinaReaderApp.getInstance().account.isGuest;
				// Guest path: the row is deleted from the table and from this list, the view is
				// refreshed, and cancel_favourite_action is broadcast with result 0.
				if (isGuest) {
					favouriteManager.removeFavourite(favourite.article_id);
					favourites.remove(favourite);
					notifyDataSetChanged();
					SinaReaderApp.getInstance().getEventBus()
							.send("cancel_favourite_action", 0);
				} else {
					// Signed-in path: this list is not changed here. The manager deletes the table
					// row when a successful server reply arrives and broadcasts the outcome.
					if (dialog != null) {
						dialog.show();
					}

					requestId = favouriteManager.deleteFavourite(
							favourite.blog_uid, favourite.article_id);
				}
			}
		}
	};
}
