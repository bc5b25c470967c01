/*
 * Holds one int: the String hashCode of a fixed word.
 */
package com.sina.sinareader.common;

public final class HashConstants {
	
	public static final int NOT_EXIST_HASH = "not_exist".hashCode();
}
