/*
 * Holds one country's open count from a JSON entry and derives a display name and a flag image
 * name from its name and country code.
 */
package com.meltetec.model;

import java.io.Serializable;

import org.json.JSONObject;

public class GeoOpen implements Serializable {
	
	private static final long serialVersionUID = 6224110904903811448L;
	
	private String name;
	private int opens;
	private String code;
	
	public GeoOpen(JSONObject newOpenJson) {
		name = newOpenJson.optString("name");
		opens = newOpenJson.optInt("opens");
		code = newOpenJson.optString("code");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOpens() {
		return opens;
	}

	public void setOpens(int opens) {
		this.opens = opens;
	}

	/**
	 * Falls back to the code when the name is null, empty or the literal text "null".
	 */
	public String getFriendlyCountryName() {
		String countryName = code;
		
		if (name != null && !name.equals("null") && name.length() > 0) {
			countryName = name;
		}

		return countryName;
	}

	/**
	 * Lower-cases the code, so "US" gives "country_us".
	 */
	public String getFlagImageName() {
		return "country_" + code.toLowerCase();
	}
}
