/*
 * Turns one JSON time-series entry into a unique-open count and a parsed timestamp, then renders
 * that timestamp as an hour label. The constructor parses with the shared "yyyy-MM-dd HH:mm:ss"
 * formatter, and getFriendlyTimestamp formats with the "ha" formatter.
 */
package com.meltetec.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CampaignTimePoint implements Serializable {
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = new SimpleDateFormat("ha");
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static final long serialVersionUID = 361571147326773909L;
	
	private int uniqueOpens;
	private Date timestamp;
	
	/**
	 * A missing or unreadable "timestamp" raises ParseException, which is only printed, so
	 * timestamp stays null. A missing "unique_opens" gives 0.
	 */
	public CampaignTimePoint(JSONObject newTimePointJson) {
		uniqueOpens = newTimePointJson.optInt("unique_opens");
		try {
			timestamp = parseDateFormatter.parse(newTimePointJson.optString("timestamp"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null timestamp is replaced with the epoch for good, so later getTimestamp calls return
	 * Date(0). With "ha", 15:00 renders as 3PM.
	 */
	public String getFriendlyTimestamp() {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		if (timestamp == null) timestamp = new Date(0);
		return displayDateFormatter.format(timestamp);
	}
	
	public int getUniqueOpens() {
		return uniqueOpens;
	}
	public void setUniqueOpens(int uniqueOpens) {
		this.uniqueOpens = uniqueOpens;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
