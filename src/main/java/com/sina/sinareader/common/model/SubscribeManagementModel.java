/*
 * Holds a blog in the subscription management list: its uid, nickname, picture, pinyin sort key,
 * subscriber count and subscribe state. Instances are parceled in a fixed field order and sort
 * alphabetically by user_pinyin.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeManagementModel extends BaseData implements Comparable<SubscribeManagementModel>{
	private static final long serialVersionUID = 5318116483750906043L;
	public String blog_uid;
	public String user_nick;
	public String user_pic;
	/**
	 * Defaults to an empty string, so a freshly built instance still has a string for compareTo.
	 * An empty key sorts before any non-empty one.
	 */
	public String user_pinyin = "";
	public long subscribe_count;
	public int subscribe_state;
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(blog_uid);
		dest.writeString(user_nick);
		dest.writeString(user_pic);
		dest.writeString(user_pinyin);
		dest.writeLong(subscribe_count);
		dest.writeInt(subscribe_state);
	}
	
	public static final Parcelable.Creator<SubscribeManagementModel> CREATOR = new Parcelable.Creator() {
		public SubscribeManagementModel createFromParcel(Parcel in) {
			SubscribeManagementModel model = new SubscribeManagementModel();
			model.blog_uid = in.readString();
			model.user_nick = in.readString();
			model.user_pic = in.readString();
			model.user_pinyin = in.readString();
			model.subscribe_count = in.readLong();
			model.subscribe_state = in.readInt();
			return model;
		}

		public SubscribeManagementModel[] newArray(int size) {
			return new SubscribeManagementModel[size];
		}
	};
	
	@Override
	public int compareTo(SubscribeManagementModel another) {
		// Uses String.compareTo on the pinyin key. For example, "li" sorts before "wang" because
		// 'l' comes before 'w'.
		return this.user_pinyin.compareTo(another.user_pinyin);
	}
}
