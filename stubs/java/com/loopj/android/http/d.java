// Stand-in under the shrunk name com.loopj.android.http.d that the app subclasses: a thin
// android-async-http AsyncHttpResponseHandler (served library) handing its callbacks on to the
// shrunk ones: a(int, int) progress (bytes so far, total), a(byte[]) the body on success,
// a(Throwable) on failure.
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;

public abstract class d extends AsyncHttpResponseHandler {

	public void a(int transferred, int length) {
	}

	public abstract void a(byte[] data);

	public abstract void a(Throwable error);

	@Override
	public void onProgress(long bytesWritten, long totalSize) {
		a((int) bytesWritten, (int) totalSize);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		a(responseBody);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		a(error);
	}
}
