/*
 * Represents a subject: its id, title, description, picture, type, read flag and a list of
 * SubjectItemModel entries. writeToParcel and CREATOR share one field order, with the item list
 * written and read last. Two subjects are equal when both id and title match.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SubjectModel extends BaseData {

	private static final long serialVersionUID = -384916261316415252L;
	public String subject_id;
	public String subject_title;
	public String subject_desc;
	public String subject_pic;
	public int subject_type;
	/**
	 * Never null after construction. createFromParcel fills this list with readTypedList rather
	 * than assigning a new one.
	 */
	public List<SubjectItemModel> items = new ArrayList<SubjectItemModel>();
	public int is_read;
	public String getSubject_id() {
		return subject_id;
	}
	public void setSubject_id(String subject_id) {
		this.subject_id = subject_id;
	}
	public String getSubject_title() {
		return subject_title;
	}
	public void setSubject_title(String subject_title) {
		this.subject_title = subject_title;
	}
	public String getSubject_desc() {
		return subject_desc;
	}
	public void setSubject_desc(String subject_desc) {
		this.subject_desc = subject_desc;
	}
	public String getSubject_pic() {
		return subject_pic;
	}
	public int getSubject_type() {
		return subject_type;
	}
	public void setSubject_type(int subject_type) {
		this.subject_type = subject_type;
	}
	public void setSubject_pic(String subject_pic) {
		this.subject_pic = subject_pic;
	}
	public List<SubjectItemModel> getItems() {
		return items;
	}
	public void setItems(List<SubjectItemModel> items) {
		this.items = items;
	}
	@Override
	public boolean equals(Object o) {
		SubjectModel tmp = (SubjectModel)o;
		// Both subject_id and subject_title must match. The same id with a changed title makes two
		// instances unequal.
		if (this.subject_id.equals(tmp.subject_id) && this.subject_title.equals(tmp.subject_title)) {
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
		dest.writeString(subject_id);
		dest.writeString(subject_title);
		dest.writeString(subject_desc);
		dest.writeString(subject_pic);
		dest.writeInt(subject_type);
		// is_read is written before the item list. createFromParcel reads it at the same point, so
		// that the list length that follows lands in readTypedList.
		dest.writeInt(is_read);
		dest.writeTypedList(items);
	}
	
	public static final Parcelable.Creator<SubjectModel> CREATOR = new Parcelable.Creator() {
		public SubjectModel createFromParcel(Parcel in) {
			SubjectModel model = new SubjectModel();
			model.setSubject_id(in.readString());
			model.setSubject_title(in.readString());
			model.setSubject_desc(in.readString());
			model.setSubject_pic(in.readString());
			model.setSubject_type(in.readInt());
			model.is_read = in.readInt();
			// Rebuilds each item through SubjectItemModel.CREATOR and appends it to the list that
			// the new SubjectModel already holds.
			in.readTypedList(model.getItems(), SubjectItemModel.CREATOR);
			return model;
		}

		public SubjectModel[] newArray(int size) {
			return new SubjectModel[size];
		}
	};
}
