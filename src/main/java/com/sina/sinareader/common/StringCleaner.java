/*
 * Removes carriage returns, line feeds, ideographic spaces and '|' from text, then trims. Null or
 * empty input returns "".
 */
package com.sina.sinareader.common;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringCleaner {
	public static String stripLineBreaks(String originStr) {
		if (TextUtils.isEmpty(originStr)) {
			return "";
		}

		// Example: " a\nb| " becomes " ab ", then trims to "ab".
		Pattern p = Pattern.compile("[\\r|\\n|\\u3000]"); // 回车、换行、全角空格及|
		Matcher m = p.matcher(originStr);
		return m.replaceAll("").trim();// 去除替换完毕的结果首尾的空白
	}

}
