/*
 * Maps a mailing list's JSON summary into fields. Identity, name, short subscribe URL and rating
 * come from the top level, and counts and rates come from a nested "stats" object. The constructor
 * reads everything once, and the remaining methods are plain accessors, so values change only
 * through setters.
 */
package com.meltetec.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class MailingList implements Serializable {
	
	private static final long serialVersionUID = -3974662896653170581L;
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String listId;
	private String name;
	private String eepUrl;
	/**
	 * Read with optDouble, so a missing "list_rating" leaves NaN here, not 0.
	 */
	private double listRating;
	
	/**
	 * Counts and rates are ints, and optInt truncates a fractional JSON value, so an open rate of
	 * 23.7 is stored as 23.
	 */
	private int memberCount;
	/**
	 * Filled from "member_count_since_send". JSON key names differ from field names throughout, so
	 * renaming needs the constructor's mapping kept in step.
	 */
	private int subscribesSinceLastSend;
	private int unsubscribesSinceLastSend;
	private int cleanedSinceLastSend;
	private int subscribeRate;
	private int unsubscribeRate;
	private int targetSubRate;
	private int clickRate;
	private int openRate;
	
	public MailingList(JSONObject newListJson) {
		
		listId = newListJson.optString("id");
		name = newListJson.optString("name");
		listRating = newListJson.optDouble("list_rating");
		// eepUrl takes the "subscribe_url_short" value.
		eepUrl = newListJson.optString("subscribe_url_short");
		
		// optJSONObject yields null when "stats" is absent or not an object. The guard then leaves
		// every count and rate at 0 instead of throwing.
		JSONObject listStats = newListJson.optJSONObject("stats");
		
		if (listStats != null) {
			memberCount = listStats.optInt("member_count");
			subscribesSinceLastSend = listStats.optInt("member_count_since_send");
			unsubscribesSinceLastSend = listStats.optInt("unsubscribe_count_since_send");
			cleanedSinceLastSend = listStats.optInt("cleaned_count_since_send");
			// The averaged keys feed the plain rate fields: "avg_sub_rate" becomes subscribeRate
			// and "avg_unsub_rate" becomes unsubscribeRate. The target, click and open rates keep
			// their JSON names.
			subscribeRate = listStats.optInt("avg_sub_rate");
			unsubscribeRate = listStats.optInt("avg_unsub_rate");
			targetSubRate = listStats.optInt("target_sub_rate");
			clickRate = listStats.optInt("click_rate");
			openRate = listStats.optInt("open_rate");
		}
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEepUrl() {
		return eepUrl;
	}

	public void setEepUrl(String eepUrl) {
		this.eepUrl = eepUrl;
	}

	public double getListRating() {
		return listRating;
	}

	public void setListRating(double listRating) {
		this.listRating = listRating;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getSubscribesSinceLastSend() {
		return subscribesSinceLastSend;
	}

	public void setSubscribesSinceLastSend(int subscribesSinceLastSend) {
		this.subscribesSinceLastSend = subscribesSinceLastSend;
	}

	public int getUnsubscribesSinceLastSend() {
		return unsubscribesSinceLastSend;
	}

	public void setUnsubscribesSinceLastSend(int unsubscribesSinceLastSend) {
		this.unsubscribesSinceLastSend = unsubscribesSinceLastSend;
	}

	public int getCleanedSinceLastSend() {
		return cleanedSinceLastSend;
	}

	public void setCleanedSinceLastSend(int cleanedSinceLastSend) {
		this.cleanedSinceLastSend = cleanedSinceLastSend;
	}

	public int getSubscribeRate() {
		return subscribeRate;
	}

	public void setSubscribeRate(int subscribeRate) {
		this.subscribeRate = subscribeRate;
	}

	public int getUnsubscribeRate() {
		return unsubscribeRate;
	}

	public void setUnsubscribeRate(int unsubscribeRate) {
		this.unsubscribeRate = unsubscribeRate;
	}

	public int getTargetSubRate() {
		return targetSubRate;
	}

	public void setTargetSubRate(int targetSubRate) {
		this.targetSubRate = targetSubRate;
	}

	public int getClickRate() {
		return clickRate;
	}

	public void setClickRate(int clickRate) {
		this.clickRate = clickRate;
	}

	public int getOpenRate() {
		return openRate;
	}

	public void setOpenRate(int openRate) {
		this.openRate = openRate;
	}
}
