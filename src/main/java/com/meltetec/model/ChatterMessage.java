/*
 * Builds one activity-feed entry from JSON: a shortened message, the raw type string, optional
 * list and campaign ids, and an update time. All parsing happens in the constructor, and the
 * getters return what it stored. getFriendlyDate formats the date as a short locale date and falls
 * back to the epoch when parsing failed.
 */
package com.meltetec.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChatterMessage {
	
	//
	// available message types
	//
	public static final String TYPE_SUBSCRIBE = "lists:new-subscriber";
	public static final String TYPE_UNSUBSCRIBE = "lists:unsubscribes";
	public static final String TYPE_PROFILE_UPDATE = "lists:profile-updates";
	public static final String TYPE_LIST_IMPORT = "lists:imports";
	public static final String TYPE_FACEBOOK_LIKES = "campaigns:facebook-likes";
	public static final String TYPE_FACEBOOK_COMMENTS = "campaigns:facebook-comments";
	public static final String TYPE_FORWARD_TO_FRIEND = "campaigns:forward-to-friend";
	public static final String TYPE_INBOX_INSPECTION = "campaigns:inbox-inspections";
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String message;
	private String type;
	private String url;
	private String listId;
	private String campaignId;
	private Date date;
	
	public ChatterMessage(JSONObject newMessageJson) {
		
		String tmpMessage = newMessageJson.optString("message");
		String[] messageParts = new String[0];
		if (tmpMessage != null) messageParts = tmpMessage.split(" - ");
		
		// Only the text before the first " - " is kept, so "New subscriber - details" becomes "New
		// subscriber". A message made only of separators splits to an empty array, and then the
		// whole text is kept.
		if (messageParts.length > 0) {
			message = messageParts[0];
		} else {
			message = tmpMessage;
		}
		
		type = newMessageJson.optString("type");
		// Ids are stored only when non-empty, so an absent id leaves the field null rather than an
		// empty string, and callers can test for null.
		if (newMessageJson.optString("list_id") != null && newMessageJson.optString("list_id").length() > 0) listId = newMessageJson.optString("list_id");
		if (newMessageJson.optString("campaign_id") != null && newMessageJson.optString("campaign_id").length() > 0) campaignId = newMessageJson.optString("campaign_id");
		
		try {
			// An unparseable "update_time" is only printed, which leaves date null until
			// getFriendlyDate substitutes the epoch.
			date = parseDateFormatter.parse(newMessageJson.optString("update_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * When date is null the epoch is written back into it, so getDate afterwards returns Date(0).
	 * Output uses the default locale's SHORT date style.
	 */
	public String getFriendlyDate() {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		if (date == null) date = new Date(0);
		return displayDateFormatter.format(date);
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
}
