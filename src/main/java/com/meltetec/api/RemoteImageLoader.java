/*
 * Runs each load on a new thread of its own and decodes the response body into a Bitmap. It posts
 * setImageBitmap through a Handler on the context's main looper, because views may be touched only
 * on the main thread.
 */
package com.meltetec.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image on a background thread and sets it on the view on the main thread. A failed
 * fetch leaves the view as it is.
 */
public class RemoteImageLoader {

	private String url;
	private ImageView imageView;
	private Handler handler;

	public RemoteImageLoader(String url, ImageView imageView, Context context) {
		this.url = url;
		this.imageView = imageView;
		this.handler = new Handler(context.getMainLooper());
	}

	public void load() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// "|" is not allowed in a URL as sent; the chart addresses use it between labels.
					HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("|", "%7C")).openConnection();
					InputStream in = connection.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null for data it can't decode, such as an error page,
					// and then nothing is posted.
					if(bitmap != null) {
						handler.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// Malformed URLs, HTTP errors and I/O failures all end here.
					Log.d("MailChimp", "Couldn't load image " + url + ": " + e);
				}
			}
		}).start();
	}
}
