/*
 * Checked exception carrying a failure category (request, parse or save, as constants 1 to 3) and
 * a message, both held in public fields rather than in the Exception message.
 */
package com.sina.sinareader.autodownload;

public class OffLineException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 获取数据失败类型
	 */
	public static final int REQUEST_FAILED_TYPE = 1;

	/**
	 * 解析失败
	 */
	public static final int PARSE_FAILED_TYPE = 2;

	/**
	 * 保存失败
	 */
	public static final int SAVE_FAILED_TYPE = 3;
	
	public int mExceptionType;
	
	public String mExceptionMsg;

	public OffLineException(int type, String errorMsg) {
		this.mExceptionType = type;
		this.mExceptionMsg = errorMsg;
	}

}
