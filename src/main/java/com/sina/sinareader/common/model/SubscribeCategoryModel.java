/*
 * Holds one subscription category: its id, name, new-item count, last-modified text, an update
 * flag and a UI selection flag. Five of these fields are parceled in a fixed order that CREATOR
 * mirrors. Two categories are equal when both id and name match.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeCategoryModel extends BaseData {
	private static final long serialVersionUID = -335198690928108145L;
	public String category_id;
	public String category_name;
	public int new_count;
	public String lastmodifytime;
	/**
	 * Not written to the parcel. A category rebuilt through CREATOR therefore starts unselected
	 * (false), whatever the sender had.
	 */
	public boolean isSelected;
	public String getCategory_id() {
		return category_id;
	}
	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}
	public String getCategory_name() {
		return category_name;
	}
	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}
	public int getNew_count() {
		return new_count;
	}
	public void setNew_count(int new_count) {
		this.new_count = new_count;
	}
	public String getLastmodifytime() {
		return lastmodifytime;
	}
	public void setLastmodifytime(String lastmodifytime) {
		this.lastmodifytime = lastmodifytime;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	/**
	 * Parceled as the fourth value, between new_count and lastmodifytime.
	 */
	public int isUpdate;
	
	
	public int getIsUpdate() {
		return isUpdate;
	}
	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}
	
	@Override
	public boolean equals(Object o) {
		// A null argument returns false. Otherwise both category_id and category_name must match.
		if (o!=null) {
			SubscribeCategoryModel tmp = (SubscribeCategoryModel)o;
			if (this.category_id.equals(tmp.category_id) && this.category_name.equals(tmp.category_name)) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(category_id);
		dest.writeString(category_name);
		dest.writeInt(new_count);
		// Order on the wire is id, name, new_count, isUpdate, lastmodifytime. createFromParcel
		// reads the same sequence, so inserting a field here needs the same insert there.
		dest.writeInt(isUpdate);
		dest.writeString(lastmodifytime);
	}
	
	public static final Parcelable.Creator<SubscribeCategoryModel> CREATOR = new Parcelable.Creator() {
		public SubscribeCategoryModel createFromParcel(Parcel in) {
			SubscribeCategoryModel model = new SubscribeCategoryModel();
			model.setCategory_id(in.readString());
			model.setCategory_name(in.readString());
			model.setNew_count(in.readInt());
			model.setIsUpdate(in.readInt());
			model.setLastmodifytime(in.readString());
			return model;
		}

		public SubscribeCategoryModel[] newArray(int size) {
			return new SubscribeCategoryModel[size];
		}
	};
	
}
