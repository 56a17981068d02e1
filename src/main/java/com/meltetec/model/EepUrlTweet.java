/*
 * Reads one tweet's author, text and time from JSON. A time that fails to parse is logged and left
 * null, and getFriendlyDate then shows the epoch.
 */
package com.meltetec.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A tweet that mentions a campaign's short URL.
 */
public class EepUrlTweet {
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String screenName;
	private String status;
	private Date date;
	
	public EepUrlTweet(JSONObject newTweetJson) {
		screenName = newTweetJson.optString("screen_name");
		status = newTweetJson.optString("status");
		try {
			// A missing datetime gives "" from optString, which throws and leaves date null.
			date = parseDateFormatter.parse(newTweetJson.optString("datetime"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getScreenName() {
		return screenName;
	}

	public String getStatus() {
		return status;
	}

	public String getFriendlyDate() {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		if (date == null) date = new Date(0);
		return displayDateFormatter.format(date);
	}
}
