// Stand-in for the Weibo SDK's ErrorInfo: the error reply of the Weibo web API
// ({"error":..., "error_code":..., "request":...}) read from a WeiboException's message.
package com.sina.sinareader.share;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error;
	public String error_code;
	public String request;

	/**
	 * A message that is not such a JSON reply is kept whole as the error.
	 */
	public static ErrorInfo parse(String jsonString) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject json = new JSONObject(String.valueOf(jsonString));
			info.error = json.optString("error");
			info.error_code = json.optString("error_code");
			info.request = json.optString("request");
		} catch (JSONException e) {
			info.error = jsonString;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
