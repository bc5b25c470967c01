// Stand-in under the shrunk name com.loopj.android.http.f that the app subclasses: a thin
// android-async-http FileAsyncHttpResponseHandler (served library) that writes the body to the
// given file and hands its callbacks on to the shrunk ones: g() on success, f() on failure.
package com.loopj.android.http;

import java.io.File;

import cz.msebera.android.httpclient.Header;

public abstract class f extends FileAsyncHttpResponseHandler {

	public f(File file) {
		super(file);
	}

	public abstract void g();

	public abstract void f();

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		g();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		f();
	}
}
