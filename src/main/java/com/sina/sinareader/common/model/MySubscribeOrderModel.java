/*
 * Holds one subscribed blog's uid, nickname, picture and order code, and carries it between
 * Android components as a Parcel. writeToParcel and CREATOR.createFromParcel must keep the same
 * field order, because a Parcel is read back by position. Equality rests on blog_uid alone.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MySubscribeOrderModel extends BaseData{
	private static final long serialVersionUID = -4979677255334023897L;
	public String blog_uid;
	public String user_nick;
	public String user_pic;
	public long order_code;
	
	@Override
	public boolean equals(Object o) {
		// Two entries are equal when their blog_uid strings match. Nickname, picture and
		// order_code are not compared, so a list lookup finds the blog whatever its current order.
		MySubscribeOrderModel tmp = (MySubscribeOrderModel)o;
		if (this.blog_uid.equals(tmp.blog_uid)) {
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(blog_uid);
		dest.writeString(user_nick);
		dest.writeString(user_pic);
		dest.writeLong(order_code);
	}
	
	/**
	 * Reads the four fields in exactly the order writeToParcel wrote them. Reordering either side
	 * would shift values into the wrong fields.
	 */
	public static final Parcelable.Creator<MySubscribeOrderModel> CREATOR = new Parcelable.Creator() {
		public MySubscribeOrderModel createFromParcel(Parcel in) {
			MySubscribeOrderModel order = new MySubscribeOrderModel();
			order.blog_uid = in.readString();
			order.user_nick = in.readString();
			order.user_pic = in.readString();
			order.order_code = in.readLong();
			return order;
		}

		public MySubscribeOrderModel[] newArray(int size) {
			return new MySubscribeOrderModel[size];
		}
	};
	
}
