// Stand-in for the Weibo SDK's StatusesAPI (posting a status with the user's access token). It
// POSTs to the Weibo web API paths statuses/update.json and statuses/upload_url_text.json on
// api.weibo.com over HTTP, through the proxy the JVM names in http.proxyHost/http.proxyPort (the
// stand-in web API), on a background thread, and answers the listener on the main thread with the
// reply body, or with a WeiboException carrying the error reply.
package com.sina.sinareader.share;

import android.net.Proxy;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

public class StatusesAPI {
	private static final String API_SERVER = "http://api.weibo.com/2/statuses/";

	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		request("update.json", listener, "status", content, "lat", lat, "long", lon);
	}

	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		request("upload_url_text.json", listener, "status", status, "url", imageUrl, "pic_id", picId,
				"lat", lat, "long", lon);
	}

	/**
	 * pairs holds name, value, name, value...; empty values are left out.
	 */
	private void request(final String path, final RequestListener listener, final String... pairs) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("StatusesAPI") {
			@Override
			public void run() {
				String response = null;
				WeiboException error = null;
				try {
					StringBuilder body = new StringBuilder("access_token=")
							.append(URLEncoder.encode(mAccessToken.getToken(), "UTF-8"));
					for (int i = 0; i < pairs.length; i += 2) {
						if (!TextUtils.isEmpty(pairs[i + 1])) {
							body.append('&').append(pairs[i]).append('=')
									.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
						}
					}
					URL url = new URL(API_SERVER + path);
					String proxyHost = Proxy.getDefaultHost();
					HttpURLConnection conn = (HttpURLConnection) (proxyHost == null ? url.openConnection()
							: url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
									new InetSocketAddress(proxyHost, Proxy.getDefaultPort()))));
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					String reply = in == null ? "" : readAll(in);
					conn.disconnect();
					if (status == HttpURLConnection.HTTP_OK) {
						response = reply;
					} else {
						error = new WeiboException(reply);
					}
				} catch (IOException e) {
					error = new WeiboException(e.toString());
				}
				final String result = response;
				final WeiboException failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onComplete(result);
						} else {
							listener.onWeiboException(failure);
						}
					}
				});
			}
		}.start();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
