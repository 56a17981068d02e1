/*
 * Reads one email client's name and share of opens from a JSON entry.
 */
package com.meltetec.model;

import org.json.JSONObject;

/**
 * An email client and its share of a list's opens.
 */
public class EmailClient {
	
	private String name;
	private double percentage;
	
	/**
	 * A missing percent reads as NaN, since optDouble falls back to NaN, and a missing client
	 * reads as "".
	 */
	public EmailClient(JSONObject newClientJson) {
		name = newClientJson.optString("client");
		// "percent" is already a fraction, e.g. 0.25 for a quarter.
		percentage = newClientJson.optDouble("percent");
	}

	public String getName() {
		return name;
	}

	public double getPercentage() {
		return percentage;
	}
}
