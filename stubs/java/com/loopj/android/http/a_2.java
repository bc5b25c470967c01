// Stand-in under the shrunk name com.loopj.android.http.a_2 that the app's code calls: a thin
// android-async-http AsyncHttpClient (served library) that goes through the proxy the JVM names in
// http.proxyHost/http.proxyPort (android.net.Proxy, as the app's own HTTP stack does).
// a(url, handler) = get; b() = cancelAllRequests(true); a() releases the idle pooled connections
// (called after a download ends, and after b() when everything is cancelled).
package com.loopj.android.http;

import android.net.Proxy;

import java.util.concurrent.TimeUnit;

public class a_2 extends AsyncHttpClient {

	public a_2() {
		String proxyHost = Proxy.getDefaultHost();
		if (proxyHost != null) {
			setProxy(proxyHost, Proxy.getDefaultPort());
		}
	}

	public void a(String url, ResponseHandlerInterface handler) {
		get(url, handler);
	}

	public void a() {
		getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	public void b() {
		cancelAllRequests(true);
	}
}
