/*
 * Sends API methods as form POSTs: each call adds the key as the apikey parameter and posts to the
 * base address, with the method name and output=json in the query. All calls go through one shared
 * static client whose sendRequest override and thread pool work as a pair. sendRequest records the
 * handler in a thread-local, and newTaskFor reads it back into the task it builds; this holds only
 * while the request is submitted to the pool on the calling thread, inside super.sendRequest.
 */
package com.meltetec.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Calls the JSON API, version 1.3, with an account's API key. The answer is delivered to the
 * caller's handler on the main looper.
 */
public class ChimpBot {

	/**
	 * loopj 1.4.4 holds a response handler only weakly once its request has run, so an answer could
	 * be lost before the main looper delivers it. Each request's task keeps its handler and hands it
	 * on to a message that the main looper takes after the answer's. Each request also runs in a
	 * context of its own: loopj shares one among all, so concurrent requests could take each
	 * other's connection. OAuthActivity shares it.
	 */
	static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface handler, Context context) {
			// Must be set before super.sendRequest, because the pool's newTaskFor reads it on this
			// same thread during that call.
			sending.set(handler);
			// The wrapper falls back to the shared context, its parent, for attributes it lacks,
			// while attributes set during this request stay in the wrapper.
			return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, handler, context);
		}
	};
	private static final ThreadLocal<ResponseHandlerInterface> sending = new ThreadLocal<ResponseHandlerInterface>();

	static {
		// Ten fixed threads with an unbounded queue: an eleventh concurrent request waits for a
		// free thread rather than being refused.
		client.setThreadPool(new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected <T> RunnableFuture<T> newTaskFor(Runnable request, T value) {
				final ResponseHandlerInterface handler = sending.get();
				return new FutureTask<T>(request, value) {
					@Override
					protected void done() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							// The empty run() is there only so this field keeps the handler
							// reachable until the main looper has run this message.
							final ResponseHandlerInterface kept = handler;
							public void run() {
							}
						});
					}
				};
			}
		});
	}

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
		// Writes into the caller's own RequestParams, so params passed in come back holding
		// apikey.
		params.put("apikey", apiKey);
		client.post(baseUrl + "?method=" + method + "&output=json", params, handler);
	}
}
