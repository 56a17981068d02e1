/*
 * Builds the avatar address from the email's hash and the requested pixel size, then hands it to
 * RemoteImageLoader; any failure, a null email included, is only logged.
 */
package com.meltetec.api;

import android.util.Log;
import android.widget.ImageView;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Loads the Gravatar avatar of an email address into a view.
 */
public class GravatarLoader {

	public static void create(String email, int size, ImageView imageView) {
		try {
			// Gravatar keys avatars by the MD5 hex of the trimmed, lower-cased address.
			byte[] digest = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase().getBytes("UTF-8"));
			// %032x restores the leading zeros that BigInteger drops; a digest starting with byte
			// 0x0a would otherwise give 31 hex digits.
			String hash = String.format("%032x", new BigInteger(1, digest));
			String url = "http://www.gravatar.com/avatar/" + hash + "?s=" + size;
			new RemoteImageLoader(url, imageView, imageView.getContext()).load();
		} catch (Exception e) {
			Log.d("MailChimp", "Couldn't load avatar: " + e);
		}
	}
}
