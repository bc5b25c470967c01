/*
 * Holds one article entry on the subscription home feed: a since_id sequence value, the blog uid,
 * article id, title, description, picture, publish date, image display type and read flag. The
 * fields are parceled in a fixed order that CREATOR reads back. compareTo orders entries by
 * since_id, highest first. Equality uses article_id and article_pubdate.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscribeSourceHomeModel extends BaseData implements Comparable<SubscribeSourceHomeModel>{
	private static final long serialVersionUID = 6577583264896675788L;
	/**
	 * Written first to the parcel and used as the sort key in compareTo.
	 */
	public long since_id;
	public String blog_uid;
	public String article_id;
	public String article_title;
	public String article_desc;
	public String article_pic;
	public String article_pubdate;
	public int image_show_type;
	public int is_read;
	public int getImage_show_type() {
		return image_show_type;
	}
	public void setImage_show_type(int image_show_type) {
		this.image_show_type = image_show_type;
	}
	public int getIs_read() {
		return is_read;
	}
	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}
	public String getBlog_uid() {
		return blog_uid;
	}
	public void setBlog_uid(String blog_uid) {
		this.blog_uid = blog_uid;
	}
	public long getSince_id() {
		return since_id;
	}
	public void setSince_id(long since_id) {
		this.since_id = since_id;
	}
	public String getArticle_id() {
		return article_id;
	}
	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}
	public String getArticle_title() {
		return article_title;
	}
	public void setArticle_title(String article_title) {
		this.article_title = article_title;
	}
	public String getArticle_desc() {
		return article_desc;
	}
	public void setArticle_desc(String article_desc) {
		this.article_desc = article_desc;
	}
	public String getArticle_pic() {
		return article_pic;
	}
	public void setArticle_pic(String article_pic) {
		this.article_pic = article_pic;
	}
	public String getArticle_pubdate() {
		return article_pubdate;
	}
	public void setArticle_pubdate(String article_pubdate) {
		this.article_pubdate = article_pubdate;
	}
	
	@Override
	public boolean equals(Object o) {
		SubscribeSourceHomeModel tmp = (SubscribeSourceHomeModel)o;
		// blog_uid is not compared. The same article_id with a different publish date makes the
		// entries unequal.
		if (this.article_id.equals(tmp.article_id) && this.article_pubdate.equals(tmp.article_pubdate)) {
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
		// Order on the wire is since_id, six strings, image_show_type, then is_read.
		// createFromParcel must read in exactly this sequence.
		dest.writeLong(since_id);
		dest.writeString(blog_uid);
		dest.writeString(article_id);
		dest.writeString(article_title);
		dest.writeString(article_desc);
		dest.writeString(article_pic);
		dest.writeString(article_pubdate);
		dest.writeInt(image_show_type);
		dest.writeInt(is_read);
	}
	
	public static final Parcelable.Creator<SubscribeSourceHomeModel> CREATOR = new Parcelable.Creator() {
		public SubscribeSourceHomeModel createFromParcel(Parcel in) {
			SubscribeSourceHomeModel model = new SubscribeSourceHomeModel();
			model.setSince_id(in.readLong());
			model.setBlog_uid(in.readString());
			model.setArticle_id(in.readString());
			model.setArticle_title(in.readString());
			model.setArticle_desc(in.readString());
			model.setArticle_pic(in.readString());
			model.setArticle_pubdate(in.readString());
			model.setImage_show_type(in.readInt());
			model.setIs_read(in.readInt());
			return model;
		}

		public SubscribeSourceHomeModel[] newArray(int size) {
			return new SubscribeSourceHomeModel[size];
		}
	};
	// Descending by since_id
	@Override
	public int compareTo(SubscribeSourceHomeModel another) {
		// Subtracts this.since_id from another.since_id, so larger values come first. For example,
		// this = 10 and another = 15 gives 5, placing the entry with 15 ahead of the one with 10.
		return (int) (another.since_id - this.since_id);
	}
}
