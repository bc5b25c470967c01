/*
 * Thin wrapper over one private SharedPreferences file chosen by name; every write commits
 * synchronously and returns whether it was persisted.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
	private SharedPreferences prefs;

	public PrefsHelper(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean removeKey(String key) {
		SharedPreferences.Editor edit = prefs.edit();
		return edit.remove(key).commit();
	}

	public boolean containsKey(String key) {
		return prefs.contains(key);
	}

	public String getString(String name, String defaultValue) {
		return prefs.getString(name, defaultValue);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return prefs.getBoolean(name, defaultValue);
	}

	/**
	 * Missing keys read as 0, so use containsKey to tell them from a stored 0.
	 */
	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public long getLong(String name, long defaultValue) {
		return prefs.getLong(name, defaultValue);
	}

	/**
	 * commit blocks the caller until the write reaches storage and returns false if it fails.
	 */
	public boolean putBoolean(String key, boolean value) {
		return prefs.edit().putBoolean(key, value).commit();
	}

	public boolean putString(String key, String value) {
		return prefs.edit().putString(key, value).commit();
	}

	public boolean putLong(String key, long value) {
		return prefs.edit().putLong(key, value).commit();
	}

	public boolean putInt(String key, int value) {
		return prefs.edit().putInt(key, value).commit();
	}

}
