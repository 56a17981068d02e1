/*
 * Holds one campaign's details and statistics, filled in two stages. The constructor fills the
 * identity fields and send date from a campaigns entry. updateFromCampaignStatsJson later
 * overwrites sent and fills the counters, last-activity dates and timeseries from a stats answer.
 * Missing numbers read as 0 and unparsable dates as null, and the friendly getters show a null
 * date as the epoch.
 */
package com.meltetec.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sent campaign. The constructor reads a "campaigns" entry, and updateFromCampaignStatsJson adds
 * the figures of a "campaignStats" answer.
 */
public class Campaign implements Serializable {
	
	private static final long serialVersionUID = 4821360958417263501L;
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Shared by every Campaign; it reads times in the device's default time zone, since the
	 * pattern carries no zone.
	 */
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String campaignId;
	private String title;
	private String subject;
	private String archiveUrl;
	private Date sendDate;
	private int sent;
	
	private int hardBounces;
	private int softBounces;
	private int unsubs;
	private int complaints;
	private int forwards;
	private int uniqueOpens;
	private int uniqueClicks;
	private int errors;
	private Date lastOpened;
	private Date lastClicked;
	private ArrayList<CampaignTimePoint> timeseries = new ArrayList<CampaignTimePoint>();
	
	/**
	 * optString and optInt give "" and 0 for missing keys, so a partial entry still builds. The
	 * stats fields stay 0 and the timeseries empty until updateFromCampaignStatsJson runs.
	 */
	public Campaign(JSONObject newCampaignJson) {
		campaignId = newCampaignJson.optString("id");
		title = newCampaignJson.optString("title");
		subject = newCampaignJson.optString("subject");
		archiveUrl = newCampaignJson.optString("archive_url");
		sent = newCampaignJson.optInt("emails_sent");
		sendDate = parseDate(newCampaignJson.optString("send_time"));
	}
	
	public void updateFromCampaignStatsJson(JSONObject statsJson) {
		// Replaces the constructor's emails_sent with the figure from the stats answer.
		sent = statsJson.optInt("emails_sent");
		hardBounces = statsJson.optInt("hard_bounces");
		softBounces = statsJson.optInt("soft_bounces");
		unsubs = statsJson.optInt("unsubscribes");
		complaints = statsJson.optInt("abuse_reports");
		forwards = statsJson.optInt("forwards");
		uniqueOpens = statsJson.optInt("unique_opens");
		uniqueClicks = statsJson.optInt("unique_clicks");
		errors = statsJson.optInt("syntax_errors");
		// An absent or null last_open / last_click fails to parse and stays null.
		lastOpened = parseDate(statsJson.optString("last_open"));
		lastClicked = parseDate(statsJson.optString("last_click"));
		// A new list rather than clear(), so a list obtained earlier from getTimeseries keeps its
		// old points, and a second call never duplicates points.
		timeseries = new ArrayList<CampaignTimePoint>();
		JSONArray timeseriesJson = statsJson.optJSONArray("timeseries");
		if (timeseriesJson != null) {
			for (int i = 0; i < timeseriesJson.length(); i++) {
				timeseries.add(new CampaignTimePoint(timeseriesJson.optJSONObject(i)));
			}
		}
	}
	
	private static Date parseDate(String dateString) {
		try {
			// An empty string, which optString returns for a missing key, throws ParseException
			// and so yields null.
			return parseDateFormatter.parse(dateString);
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Uses the device locale's short date style, so the same date reads differently between
	 * devices.
	 */
	private static String friendlyDate(Date date) {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		return displayDateFormatter.format(date == null ? new Date(0) : date);
	}

	public String getCampaignId() {
		return campaignId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject() {
		return subject;
	}

	public String getArchiveUrl() {
		return archiveUrl;
	}

	public String getFriendlySendDate() {
		return friendlyDate(sendDate);
	}

	public int getSent() {
		return sent;
	}

	public int getHardBounces() {
		return hardBounces;
	}

	public int getSoftBounces() {
		return softBounces;
	}

	/**
	 * Emails sent less hard and soft bounces.
	 */
	public int getDelivered() {
		// E.g. 1000 sent, 12 hard and 8 soft bounces give 980.
		return sent - hardBounces - softBounces;
	}

	public int getUnsubs() {
		return unsubs;
	}

	public int getComplaints() {
		return complaints;
	}

	public int getForwards() {
		return forwards;
	}

	public int getUniqueOpens() {
		return uniqueOpens;
	}

	public int getUniqueClicks() {
		return uniqueClicks;
	}

	public int getErrors() {
		return errors;
	}

	public Date getLastOpened() {
		return lastOpened;
	}

	public String getFriendlyLastOpenedDate() {
		return friendlyDate(lastOpened);
	}

	public Date getLastClicked() {
		return lastClicked;
	}

	public String getFriendlyLastClickDate() {
		return friendlyDate(lastClicked);
	}

	/**
	 * Opens by hour, oldest first; empty until stats have been read.
	 */
	public List<CampaignTimePoint> getTimeseries() {
		// Returns the list itself, not a copy, so a caller's changes show in this Campaign until
		// the next stats update.
		return timeseries;
	}
}
