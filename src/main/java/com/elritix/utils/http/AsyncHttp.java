/*
 * Static helpers wrap the async HTTP library: each get or post builds a fresh AsyncHttpClient,
 * starts the request and passes the response to the caller's handler, so calls share no client
 * state. A separate check reports whether any network is connected.
 */
package com.elritix.utils.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AsyncHttp {

	public static void get(String urlString, AsyncHttpResponseHandler res) {
		// A new client per call means settings such as headers or timeouts never carry over from
		// one request to the next.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, res);
	}

	public static void get(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, params, res);
	}

	/**
	 * Java picks this overload over the AsyncHttpResponseHandler one when the handler's static
	 * type is JsonHttpResponseHandler; both send the same request.
	 */
	public static void get(String urlString, JsonHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, res);
	}

	public static void get(String urlString, RequestParams params,
			JsonHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, params, res);
	}


	public static void post(Context context, String urlString,
			RequestParams params, JsonHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Sends the params with no extra headers; the params' own entity gives the content type.
		client.post(context, urlString, null, params, null, res);
	}


	public static void post(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(urlString, params, res);
	}
	
	public static void get(String uString,BinaryHttpResponseHandler bHandler){   
        AsyncHttpClient client = new AsyncHttpClient();  
        client.get(uString, bHandler);  
    }  

	/**
	 * Each call returns a new default client, so a caller that configures it must keep and reuse
	 * that same instance.
	 */
	public static AsyncHttpClient getClient(){
		return new AsyncHttpClient();
	}
	
	//判断是否联网
	public static boolean isConnectingToInternet(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or a null network list gives false instead of throwing.
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					// Stops at the first network whose state is CONNECTED; an empty list falls
					// through to false.
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
