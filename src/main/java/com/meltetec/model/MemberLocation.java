/*
 * Holds one country's share of list members from JSON, storing the percent as a fraction and
 * deriving display and flag names from the country or its code.
 */
package com.meltetec.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberLocation implements Serializable {

	private static final long serialVersionUID = -6332921174274887218L;
	
	private String country;
	private String code;
	private double percentage;
	
	public MemberLocation(JSONObject newLocationJson) {
		country = newLocationJson.optString("country");
		// Divides by 100, so a "percent" of 25 is stored as 0.25. A missing value gives NaN from
		// optDouble.
		percentage = newLocationJson.optDouble("percent") / 100;
		code = newLocationJson.optString("cc");
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	/**
	 * Uses the code when country is null or empty. Unlike GeoOpen, the text "null" is not treated
	 * as absent.
	 */
	public String getFriendlyCountryName() {
		String countryName = code;
		
		if (country != null && country.length() > 0) {
			countryName = country;
		}

		return countryName;
	}

	/**
	 * A "cc" of "GB" gives "country_gb".
	 */
	public String getFlagImageName() {
		return "country_" + code.toLowerCase();
	}
}
