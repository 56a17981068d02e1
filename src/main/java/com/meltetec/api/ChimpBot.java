package com.meltetec.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Calls the JSON API, version 1.3, with an account's API key. The answer is delivered to the
 * caller's handler on the main looper.
 */
public class ChimpBot {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	private String apiKey;
	private String baseUrl;

	public ChimpBot(String apiKey) {
		this.apiKey = apiKey;
		// The datacenter is the part of the key after its last '-'. The system property
		// meltetec.api.url replaces the whole base address (runs here point it at this machine).
		String dc = apiKey.substring(apiKey.lastIndexOf('-') + 1);
		baseUrl = System.getProperty("meltetec.api.url", "https://" + dc + ".api.mailchimp.com/1.3/");
	}

	public void call(String method, RequestParams params, AsyncHttpResponseHandler handler) {
		if(params == null) {
			params = new RequestParams();
		}
		params.put("apikey", apiKey);
		client.post(baseUrl + "?method=" + method + "&output=json", params, handler);
	}
}
