/*
 * Models a subscribed blog together with a list of its articles. The nested ArticleItemModel holds
 * one article. Both classes travel through a Parcel: writeToParcel writes the blog fields and then
 * the article list, and CREATOR reads them back in the same order, filling the list the instance
 * already owns. compareTo sorts blogs by order_code, largest first. clone gives each copy its own
 * article list, while the list entries stay shared.
 */
package com.sina.sinareader.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MySubscribeWidthArticleModel extends BaseData implements Cloneable,Comparable<MySubscribeWidthArticleModel>{
	private static final long serialVersionUID = -4979677255334023897L;
	public String blog_uid;
	public String user_nick;
	public String user_pic;
	public long be_subscribed_num;
	public int is_modify;
	public long order_code;
	/**
	 * This list is created when the object is built, so it is never null after construction.
	 * createFromParcel depends on that, because readTypedList fills an existing list instead of
	 * returning a new one.
	 */
	public List<ArticleItemModel> info = new ArrayList<ArticleItemModel>();
	/**
	 * Starts at -1. writeToParcel does not include this field, so an instance rebuilt from a
	 * parcel carries -1 here.
	 */
	public int template_style = -1;

	public String getBlog_uid() {
		return blog_uid;
	}
	public void setBlog_uid(String blog_uid) {
		this.blog_uid = blog_uid;
	}
	public String getUser_nick() {
		return user_nick;
	}
	public void setUser_nick(String user_nick) {
		this.user_nick = user_nick;
	}
	public String getUser_pic() {
		return user_pic;
	}
	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}
	
	public long getBe_subscribed_num() {
		return be_subscribed_num;
	}
	public void setBe_subscribed_num(long be_subscribed_num) {
		this.be_subscribed_num = be_subscribed_num;
	}
	public int getIs_modify() {
		return is_modify;
	}
	public void setIs_modify(int is_modify) {
		this.is_modify = is_modify;
	}
	public long getOrder_code() {
		return order_code;
	}
	public void setOrder_code(long order_code) {
		this.order_code = order_code;
	}
	
	public List<ArticleItemModel> getInfo() {
		return info;
	}
	public void setInfo(List<ArticleItemModel> info) {
		this.info = info;
	}
	
	@Override
	public boolean equals(Object o) {
		MySubscribeWidthArticleModel tmp = (MySubscribeWidthArticleModel)o;
		// Identity is the blog alone. Two entries with the same blog_uid are equal even if their
		// article lists or order_code differ.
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
		dest.writeLong(be_subscribed_num);
		dest.writeInt(is_modify);
		dest.writeLong(order_code);
		// Writes the list length first and then each item through ArticleItemModel.writeToParcel.
		// This call must stay last so that it matches the last read in createFromParcel.
		dest.writeTypedList(info);
	}
	
	public static final Parcelable.Creator<MySubscribeWidthArticleModel> CREATOR = new Parcelable.Creator() {
		public MySubscribeWidthArticleModel createFromParcel(Parcel in) {
			MySubscribeWidthArticleModel order = new MySubscribeWidthArticleModel();
			order.setBlog_uid(in.readString());
			order.setUser_nick(in.readString());
			order.setUser_pic(in.readString());
			order.setBe_subscribed_num(in.readLong());
			order.setIs_modify(in.readInt());
			order.setOrder_code(in.readLong());
			// Appends the parceled articles into the list created by the field initializer.
			// ArticleItemModel.CREATOR rebuilds each element.
			in.readTypedList(order.getInfo(), ArticleItemModel.CREATOR);
			return order;
		}

		public MySubscribeWidthArticleModel[] newArray(int size) {
			return new MySubscribeWidthArticleModel[size];
		}
	};
	
	// Descending by order_code
	@Override
	public int compareTo(MySubscribeWidthArticleModel another) {
		// Explicit comparisons give -1, 1 or 0. For example, order_code 5 against 3 returns -1, so
		// 5 is placed ahead of 3.
		if (this.order_code > another.order_code) {
			return -1;
		}else if (this.order_code < another.order_code) {
			return 1;
		}else{
			return 0;
		}
	}
	
	@Override
	protected Object clone()throws CloneNotSupportedException {
		MySubscribeWidthArticleModel clone = new MySubscribeWidthArticleModel();
		clone.blog_uid = this.blog_uid;
		clone.user_nick = this.user_nick;
		clone.user_pic = this.user_pic;
		clone.be_subscribed_num = this.be_subscribed_num;
		clone.is_modify = this.is_modify;
		clone.order_code = this.order_code;
		// A null info becomes an empty list, so the copy always has a list. Otherwise the new
		// ArrayList holds the same item objects: adding to or removing from one list leaves the
		// other alone, but editing an item shows in both.
		if (this.info != null) {
			clone.info = new ArrayList<MySubscribeWidthArticleModel.ArticleItemModel>(this.info);
		}else {
			clone.info = new ArrayList<MySubscribeWidthArticleModel.ArticleItemModel>();
		}
		// The object returned is the one from super.clone(). Its info is replaced by the separate
		// list built above, so the copy does not share the original's list.
		MySubscribeWidthArticleModel copy = (MySubscribeWidthArticleModel) super.clone();
		copy.info = clone.info;
		return copy;
	}
	
	/**
	 * One article in a blog's list. Two articles are equal when both blog_uid and article_id
	 * match.
	 */
	public static class ArticleItemModel extends BaseData implements Cloneable {
		public String blog_uid;
		public String user_nick;
		public String article_id;
		public String article_title;
		public String article_desc;
		public String article_pic;
		public String article_pubdate;
		public int is_read;
		public int image_show_type;
		
		public String getBlog_uid() {
			return blog_uid;
		}
		public void setBlog_uid(String blog_uid) {
			this.blog_uid = blog_uid;
		}
		public String getUser_nick() {
			return user_nick;
		}
		public void setUser_nick(String user_nick) {
			this.user_nick = user_nick;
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
		
		public String getArticle_pubdate() {
			return article_pubdate;
		}
		public void setArticle_pubdate(String article_pubdate) {
			this.article_pubdate = article_pubdate;
		}
		public void setArticle_title(String article_title) {
			this.article_title = article_title;
		}
		public String getArticle_pic() {
			return article_pic;
		}
		public void setArticle_pic(String article_pic) {
			this.article_pic = article_pic;
		}
		public String getArticle_desc() {
			return article_desc;
		}
		public void setArticle_desc(String article_desc) {
			this.article_desc = article_desc;
		}
		
		public int getImage_show_type() {
			return image_show_type;
		}
		public void setImage_show_type(int image_show_type) {
			this.image_show_type = image_show_type;
		}
		
		@Override
		public boolean equals(Object o) {
			ArticleItemModel tmp = (ArticleItemModel)o;
			if (this.blog_uid.equals(tmp.blog_uid) && this.article_id.equals(tmp.article_id)) {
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
			dest.writeString(article_id);
			dest.writeString(article_title);
			dest.writeString(article_desc);
			dest.writeString(article_pic);
			dest.writeString(article_pubdate);
			// image_show_type goes before is_read. createFromParcel reads the two ints in the same
			// order, so swapping either side would exchange their values.
			dest.writeInt(image_show_type);
			dest.writeInt(is_read);
		}
		
		public static final Parcelable.Creator<ArticleItemModel> CREATOR = new Parcelable.Creator() {
			public ArticleItemModel createFromParcel(Parcel in) {
				ArticleItemModel model = new ArticleItemModel();
				model.setBlog_uid(in.readString());
				model.setUser_nick(in.readString());
				model.setArticle_id(in.readString());
				model.setArticle_title(in.readString());
				model.setArticle_desc(in.readString());
				model.setArticle_pic(in.readString());
				model.setArticle_pubdate(in.readString());
				model.setImage_show_type(in.readInt());
				model.is_read = in.readInt();
				return model;
			}

			public ArticleItemModel[] newArray(int size) {
				return new ArticleItemModel[size];
			}
		};
		
	}
	
}
