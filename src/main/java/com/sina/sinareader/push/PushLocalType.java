/*
 * Kinds of local notification, with Default as the fallback.
 */
package com.sina.sinareader.push;

public enum PushLocalType {
	Default,
	/**
	 * 离线下载有更新
	 */
	Offline_Download,
	/**
	 * 断网通知
	 */
	After_NetDisable,
	/**
	 * 回访用户推送
	 */
	CallUser_Back
}
