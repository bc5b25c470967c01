/*
 * Holds the settings and result of one HTTP request and passes the outcome to its callback. Each
 * instance takes a number from a static counter when it is built. notifyComplete and notifyFailure
 * pass that number to the listener, so the caller can match a reply to the request it sent. abort
 * stops the connection object given through setConnection, which may be an HttpURLConnection or an
 * Apache HttpUriRequest.
 */
package com.sina.sinavideo.core.http;

import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.http.Request;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.http.parser.ResponseParser;
import com.sina.sinavideo.interfaces.cache.CachePolicy;
import com.sina.sinavideo.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;

class HttpRequest<T> implements Request<T> {
	/**
	 * Last request id handed out; it is read and changed only under sequenceLock, so constructors
	 * running at the same time get distinct ids.
	 */
	private static int sequence;
	private static Object sequenceLock = new Object();

	private File file;

	private InputStream inputStream;

	private String redirectUrl;

	private String pendingUrl;

	private int requestId;

	private RequestCallback<T> listener;

	private int method;

	private ResponseParser<?> parser;

	private List<NameValuePair> params;

	private String tag;

	private int responseCode = -1;

	private String contentType = null;

	private String encoding;

	private String boundary;

	private int priority;

	/**
	 * Either an HttpURLConnection or an HttpUriRequest for abort to stop; abort cannot stop an
	 * object of any other type.
	 */
	private Object connection;

	private RequestFactory.RequestBody responseData;

	private CachePolicy cachePolicy;

	HttpRequest(int method, String tag, List<NameValuePair> params) {
		synchronized (sequenceLock) {
			sequence++;
			// Ids wrap instead of overflowing. When the counter reaches Integer.MAX_VALUE it
			// becomes 0, so the id after MAX_VALUE - 1 is 0, then 1, and MAX_VALUE itself is never
			// handed out.
			if (sequence >= Integer.MAX_VALUE) {
				sequence = 0;
			}
			requestId = sequence;
		}
		this.method = method;
		this.tag = tag;
		this.params = params;
		parser = null;
		// Every request starts with priority 1 and no parser; setParser supplies one later.
		priority = 1;
	}

	@Override
	public final int getPriority() {
		return priority;
	}

	@Override
	public final InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public final int getMethod() {
		return method;
	}

	@Override
	public final String getMethodName() {
		// Method codes map as 1 GET, 2 POST, 3 DELETE and 4 PUT; any other code gives null.
		if (1 == method) {
			return "GET";
		}
		if (2 == method) {
			return "POST";
		}
		if (4 == method) {
			return "PUT";
		}
		if (3 == method) {
			return "DELETE";
		}
		return null;
	}

	@Override
	public final ResponseParser<?> getParser() {
		return parser;
	}

	@Override
	public final void setCallback(RequestCallback<T> callback) {
		listener = callback;
	}

	@Override
	public final void setParser(ResponseParser<?> parser) {
		this.parser = parser;
	}

	@Override
	public final int getRequestId() {
		return requestId;
	}

	@Override
	public final File getFile() {
		return file;
	}

	@Override
	public final void notifyComplete(T response) {
		Logger.debug("AbstractHttpRequest", "onComplete [ " + requestId
				+ " , " + listener + " , " + response + " , " + tag + " ]");
		// With no callback set, the outcome is only logged.
		if (listener != null) {
			listener.onComplete(requestId, response);
		}
	}

	@Override
	public final void notifyFailure(RequestError error) {
		Logger.debug("AbstractHttpRequest", "onFailure [ " + requestId
				+ " , " + listener + " , " + error + " , " + tag + " ]");
		if (listener != null) {
			listener.onFailure(requestId, error);
		}
	}

	@Override
	public final List<NameValuePair> getParams() {
		return params;
	}

	@Override
	public final int getResponseCode() {
		return responseCode;
	}

	@Override
	public final String getTag() {
		return tag;
	}

	@Override
	public final String getContentType() {
		// A request with no explicit content type reports form-urlencoded.
		return contentType == null ? "application/x-www-form-urlencoded"
				: contentType;
	}

	@Override
	public final String getEncoding() {
		return encoding;
	}

	@Override
	public final String getRedirectUrl() {
		return redirectUrl;
	}

	@Override
	public final Object getResponseData() {
		return responseData;
	}

	@Override
	public final CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	@Override
	public final String getBoundary() {
		return boundary;
	}

	@Override
	public final void clearPendingUrl() {
		pendingUrl = null;
	}

	/**
	 * Marks the url as pending until clearPendingUrl is called.
	 */
	@Override
	public final void prepare() {
		pendingUrl = tag;
	}

	@Override
	public final void setConnection(Object connection) {
		this.connection = connection;
	}

	/**
	 * Returns true only when disconnect or abort ran without throwing. Once a connection is set,
	 * the reference is cleared whatever the outcome, so a second call returns false.
	 */
	@Override
	public final boolean abort(boolean mayInterruptIfRunning) {
		boolean aborted = false;
		if (connection != null) {
			if (connection instanceof HttpURLConnection) { // for http request
				HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
				// Unless the request may be interrupted, its input stream is fetched and closed
				// before the disconnect; errors there are printed and do not stop the disconnect.
				if (!mayInterruptIfRunning) {
					InputStream is;
					try {
						is = httpURLConnection.getInputStream();
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					httpURLConnection.disconnect();
					aborted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (connection instanceof HttpUriRequest) {
				try {
					HttpUriRequest uriRequest = (HttpUriRequest) connection;
					uriRequest.abort();
					aborted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			connection = null;
		}
		return aborted;
	}
}
