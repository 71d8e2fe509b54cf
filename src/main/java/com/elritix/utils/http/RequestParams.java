/*
 * Lets screens build loopj request parameters straight from a map of names to values.
 */
package com.elritix.utils.http;

import java.util.Map;

/**
 * loopj's request parameters, built from a map of names to values.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

	public RequestParams(Map<String, String> source) {
		super(source);
	}
}
