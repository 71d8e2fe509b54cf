/*
 * Adapts loopj's text callbacks to shorter forms: the status code and headers are dropped, and on
 * failure the throwable comes first and the body second.
 */
package com.elritix.utils.http;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * loopj's text handler in the two forms the screens override: the body on success, the error and
 * body on failure. Each does nothing unless overridden.
 */
public class AsyncHttpResponseHandler extends TextHttpResponseHandler {

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		// Subclasses override the one-argument form, and this override routes loopj's call into
		// it.
		onSuccess(responseString);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFailure(throwable, responseString);
	}
}
