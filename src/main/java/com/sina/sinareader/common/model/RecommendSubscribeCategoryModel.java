/*
 * Describes a recommended subscription category: an id, a name, the uids of blogs in the category
 * and a selection flag. It is parceled field by field in a fixed order, and two categories are
 * equal when their class_id matches.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RecommendSubscribeCategoryModel extends BaseData{
	private static final long serialVersionUID = -4979677255334023897L;
	public String class_id;
	public String class_name;
	/**
	 * Initialised here so that createFromParcel can fill it in place with readStringList.
	 */
	public List<String> blog_uid=new ArrayList<String>();
	public int is_selected;
	
	public String getClass_id() {
		return class_id;
	}
	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}
	public String getClass_name() {
		return class_name;
	}
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}
	public List<String> getBlog_uid() {
		return blog_uid;
	}
	public void setBlog_uid(List<String> blog_uid) {
		this.blog_uid = blog_uid;
	}
	public int getIs_selected() {
		return is_selected;
	}
	public void setIs_selected(int is_selected) {
		this.is_selected = is_selected;
	}
	@Override
	public boolean equals(Object o) {
		RecommendSubscribeCategoryModel tmp = (RecommendSubscribeCategoryModel)o;
		// Only class_id decides equality. Two categories with the same id but different names or
		// blog lists count as the same.
		if (this.class_id.equals(tmp.class_id)) {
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
		dest.writeString(class_id);
		dest.writeString(class_name);
		// Writes the size of the uid list followed by each string. The list must sit between
		// class_name and is_selected, because createFromParcel reads it third.
		dest.writeStringList(blog_uid);
		dest.writeInt(is_selected);
	}
	
	public static final Parcelable.Creator<RecommendSubscribeCategoryModel> CREATOR = new Parcelable.Creator() {
		public RecommendSubscribeCategoryModel createFromParcel(Parcel in) {
			RecommendSubscribeCategoryModel category = new RecommendSubscribeCategoryModel();
			category.setClass_id(in.readString());
			category.setClass_name(in.readString());
			// Adds the parceled uids to the list already created for this new object, then reads
			// is_selected.
			in.readStringList(category.getBlog_uid());
			category.setIs_selected(in.readInt());
			return category;
		}

		public RecommendSubscribeCategoryModel[] newArray(int size) {
			return new RecommendSubscribeCategoryModel[size];
		}
	};
	
}
