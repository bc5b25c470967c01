/*
 * Value pair of page position and image URL handed to the downloader and returned in its
 * callbacks; equality and hashing cover both fields, so the same URL at two positions gives two
 * distinct tags.
 */
package com.sina.sinareader.article;

final public class ImageTag {

	public int position;// position从0开始
	public String url;

	public ImageTag(int position, String url) {
		this.position = position;
		this.url = url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For position 2 and a null URL: 31*1+2 = 33, then 31*33+0 = 1023.
		result = prime * result + position;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ImageTag other = (ImageTag) obj;
		if (position != other.position) {
			return false;
		}
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		return true;
	}

}
