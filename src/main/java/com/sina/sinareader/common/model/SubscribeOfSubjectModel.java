/*
 * Represents a blog listed under a subject and category: its ids, nickname, picture, description,
 * subscriber count, subscribe state and read flag. writeToParcel writes nine fields and CREATOR
 * reads them back in the same order. Equality combines blog_uid, user_nick and category_id, so the
 * same blog under two categories counts as two entries.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeOfSubjectModel extends BaseData{
	private static final long serialVersionUID = 7140725543806728052L;
	public String subject_id;
	public String blog_uid;
	public String user_pic;
	public String user_nick;
	public String user_desc;
	public long subscribe_count;
	public int subscribe_state;
	/**
	 * Set directly in createFromParcel rather than through a setter, and parceled as the last int.
	 */
	public int is_read;
	public String category_id;
	public String getSubject_id() {
		return subject_id;
	}
	public void setSubject_id(String subject_id) {
		this.subject_id = subject_id;
	}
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
	/**
	 * 获取订阅状态
	 */
	public int getSubscribe_state() {
		return subscribe_state;
	}
	public void setSubscribe_state(int subscribe_state) {
		this.subscribe_state = subscribe_state;
	}
	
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
		// A null argument returns false. For any other argument, all three of blog_uid, user_nick
		// and category_id must match.
		if (o!=null) {
			SubscribeOfSubjectModel tmp = (SubscribeOfSubjectModel)o;
			// subject_id is not compared. The same blog, nickname and category under two different
			// subjects are equal.
			if (this.blog_uid.equals(tmp.blog_uid) && this.user_nick.equals(tmp.user_nick) && this.category_id.equals(tmp.category_id)) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nine fields go into the parcel in this order, and createFromParcel reads them back in
		// the same order.
		dest.writeString(subject_id);
		dest.writeString(blog_uid);
		dest.writeString(user_pic);
		dest.writeString(user_nick);
		dest.writeString(user_desc);
		dest.writeLong(subscribe_count);
		dest.writeInt(subscribe_state);
		// category_id comes after the two numeric fields and before is_read. In createFromParcel,
		// the eighth read must be readString and the ninth readInt.
		dest.writeString(category_id);
		dest.writeInt(is_read);
	}
	
	public static final Parcelable.Creator<SubscribeOfSubjectModel> CREATOR = new Parcelable.Creator() {
		public SubscribeOfSubjectModel createFromParcel(Parcel in) {
			// Starts from an empty model and fills each field in writeToParcel's order: five
			// strings, a long, an int, a string and an int.
			SubscribeOfSubjectModel model = new SubscribeOfSubjectModel();
			model.setSubject_id(in.readString());
			model.setBlog_uid(in.readString());
			model.setUser_pic(in.readString());
			model.setUser_nick(in.readString());
			model.setUser_desc(in.readString());
			model.setSubscribe_count(in.readLong());
			model.setSubscribe_state(in.readInt());
			model.setCategory_id(in.readString());
			model.is_read = in.readInt();
			return model;
		}

		public SubscribeOfSubjectModel[] newArray(int size) {
			return new SubscribeOfSubjectModel[size];
		}
	};
}
