/*
 * Callback pair reporting whether a load succeeded or failed.
 */
package com.sina.sinareader.article;

public interface LoadCallback {
	
	// 成功
	public abstract void onLoaded();
	
	// 失败
	public abstract void onError();

}
