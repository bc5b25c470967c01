/*
 * Holds one subscription source (blog uid, picture, nickname, description, subscriber count, state
 * and category id) in public fields mirrored by getters and setters, and moves it across Android
 * Parcels. writeToParcel and CREATOR.createFromParcel must stay in lockstep: they write and read
 * the same seven values in the same order, so adding or reordering a field in one without the
 * other shifts every later read. equals treats two models as the same by uid, nickname and
 * category only.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeSourceModel extends BaseData{
	private static final long serialVersionUID = 7140725543806728052L;
	public String blog_uid;
	public String user_pic;
	public String user_nick;
	public String user_desc;
	public long subscribe_count;
	public int subscribe_state;
	public String category_id;
	
	public String getBlog_uid() {
		return blog_uid;
	}
	public void setBlog_uid(String blog_uid) {
		this.blog_uid = blog_uid;
	}
	public String getUser_pic() {
		return user_pic;
	}
	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}
	public String getUser_nick() {
		return user_nick;
	}
	public void setUser_nick(String user_nick) {
		this.user_nick = user_nick;
	}
	public String getUser_desc() {
		return user_desc;
	}
	public void setUser_desc(String user_desc) {
		this.user_desc = user_desc;
	}

	public long getSubscribe_count() {
		return subscribe_count;
	}
	public void setSubscribe_count(long subscribe_count) {
		this.subscribe_count = subscribe_count;
	}
	public int getSubscribe_state() {
		return subscribe_state;
	}
	public void setSubscribe_state(int subscribe_state) {
		this.subscribe_state = subscribe_state;
	}
	/**
	 * Returns 0, declaring no special objects such as file descriptors among the parcelled values.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	public String getCategory_id() {
		return category_id;
	}
	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null) {
			SubscribeSourceModel model = (SubscribeSourceModel)o;
			// Picture, description, count and state are not compared, so two entries differing
			// only in subscriber count compare equal.
			if (blog_uid.equals(model.blog_uid) && user_nick.equals(model.user_nick) && category_id.equals(model.category_id)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(blog_uid);
		dest.writeString(user_pic);
		dest.writeString(user_nick);
		dest.writeString(user_desc);
		dest.writeLong(subscribe_count);
		dest.writeInt(subscribe_state);
		dest.writeString(category_id);
	}

	/**
	 * Reads fields back in exactly the order writeToParcel wrote them; the long and the int sit
	 * between user_desc and category_id, so their types and position must match too.
	 */
	public static final Parcelable.Creator<SubscribeSourceModel> CREATOR = new Parcelable.Creator() {
		public SubscribeSourceModel createFromParcel(Parcel parcel) {
			SubscribeSourceModel model = new SubscribeSourceModel();
			model.blog_uid = parcel.readString();
			model.user_pic = parcel.readString();
			model.user_nick = parcel.readString();
			model.user_desc = parcel.readString();
			model.subscribe_count = parcel.readLong();
			model.subscribe_state = parcel.readInt();
			model.category_id = parcel.readString();
			return model;
		}
		public SubscribeSourceModel[] newArray(int size) {
			return new SubscribeSourceModel[size];
		}
	};

}
