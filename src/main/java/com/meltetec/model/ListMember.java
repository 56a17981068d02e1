/*
 * Wraps a list subscriber built from JSON, but the constructor reads only the email and the
 * "timestamp" subscribe date. Names, region, email client, merge vars, list id and rating stay
 * null or 0 until their setters are called. The getFriendly methods turn missing values into
 * display text: "N/A" for absent names, region and client, and the epoch for an unparsed date.
 */
package com.meltetec.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ListMember implements Serializable {
	
	private static final long serialVersionUID = -6184523204768878945L;
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String email;
	private String listId;
	private Date subscribeDate;
	private JSONObject mergeVars;
	private String firstName;
	private String lastName;
	private String geoRegion;
	private String emailClient;
	private double memberRating;
	
	/**
	 * A missing or malformed timestamp is only printed, so subscribeDate stays null.
	 */
	public ListMember(JSONObject newMemberJson) {
		
		email = newMemberJson.optString("email");
		
		try {
			String dateString = newMemberJson.optString("timestamp");
			subscribeDate = parseDateFormatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGeoRegion() {
		return geoRegion;
	}

	public void setGeoRegion(String geoRegion) {
		this.geoRegion = geoRegion;
	}

	public String getFriendlyLocation() {
		// Null and empty both map to "N/A", but a region made of spaces is shown as it is.
		return (geoRegion != null && geoRegion.length() > 0) ? geoRegion : "N/A";
	}
	
	public String getEmailClient() {
		return emailClient;
	}

	public void setEmailClient(String emailClient) {
		this.emailClient = emailClient;
	}

	public String getFriendlyEmailClient() {
		return (emailClient != null && emailClient.length() > 0) ? emailClient : "N/A";
	}

	public JSONObject getMergeVars() {
		return mergeVars;
	}

	public void setMergeVars(JSONObject mergeVars) {
		this.mergeVars = mergeVars;
	}

	public Date getSubscribeDate() {
		return subscribeDate;
	}

	public void setSubscribeDate(Date subscribeDate) {
		this.subscribeDate = subscribeDate;
	}
	
	/**
	 * When subscribeDate is null the epoch is stored into it, so getSubscribeDate then returns
	 * Date(0). The result is a SHORT locale date.
	 */
	public String getFriendlySubscribeDate() {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		if (subscribeDate == null) subscribeDate = new Date(0);
		return displayDateFormatter.format(subscribeDate);
	}

	/**
	 * Joins both names with a space when both are non-empty, so first "A" and last "B" gives "A
	 * B". Otherwise it uses whichever one is non-empty, and with neither it returns "N/A".
	 */
	public String getFriendlyName() {
		
		String name = "";
		
		if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
			name = firstName + " " + lastName;
		} else if (firstName != null && firstName.length() > 0) {
			name = firstName;
		} else if (lastName != null && lastName.length() > 0) {
			name = lastName;
		} else {
			name = "N/A";
		}
		
		return name;
	}

	public double getMemberRating() {
		return memberRating;
	}

	public void setMemberRating(double memberRating) {
		this.memberRating = memberRating;
	}
}
