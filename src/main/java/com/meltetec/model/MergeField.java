/*
 * Describes one form field from JSON, with its name, tag, type, required flag and choices, and
 * holds the value the subscribe form sets on it. Dates come in as "y-M-d" text through
 * setDateValue. They go out in three formats: the locale's short date, month/day for birthdays,
 * and zero-padded year-month-day for date fields. Address fields keep a map keyed by ADDRESS_KEYS,
 * which getFriendlyAddressMapValue flattens for display.
 */
package com.meltetec.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.text.TextUtils;

/**
 * A list's merge field (form field) from JSON, holding the value the subscribe form collects: a
 * string, a date or an address map.
 */
public class MergeField implements Serializable {
	
	private static final long serialVersionUID = -2950613862408716341L;
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat birthdayDateFormatter = new SimpleDateFormat("MM/dd");
	static SimpleDateFormat parseableDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Single pattern letters still accept two-digit months and days when parsing, so padded and
	 * unpadded text both parse.
	 */
	static SimpleDateFormat valueDateFormatter = new SimpleDateFormat("y-M-d");
	
	/** The address parts, in the order they are shown. */
	static final String[] ADDRESS_KEYS = {"addr1", "addr2", "city", "state", "zip", "country"};
	
	private String name;
	private String tag;
	private String type;
	private boolean required;
	private ArrayList<String> options = new ArrayList<String>();
	
	private String stringValue;
	private Date dateValue;
	private Map<String, String> mapValue;
	
	public MergeField(JSONObject newMergeJson) {
		name = newMergeJson.optString("name");
		tag = newMergeJson.optString("tag");
		type = newMergeJson.optString("field_type");
		required = newMergeJson.optBoolean("req");
		JSONArray choices = newMergeJson.optJSONArray("choices");
		if (choices != null) {
			for (int i = 0; i < choices.length(); i++) {
				options.add(choices.optString(i));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public List<String> getOptions() {
		return options;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	/**
	 * Takes "y-M-d" text such as "2000-7-4". An empty or unparsable text leaves no date.
	 */
	public void setDateValue(String dateString) {
		try {
			dateValue = valueDateFormatter.parse(dateString);
		} catch (ParseException e) {
			dateValue = null;
		}
	}

	public Map<String, String> getMapValue() {
		return mapValue;
	}

	public void setMapValue(Map<String, String> mapValue) {
		// Keeps the caller's map itself, not a copy, so later changes to that map show here.
		this.mapValue = mapValue;
	}

	// The friendly getters give "" while no value is set.
	
	public String getFriendlyDateValue() {
		// Uses the short style of the device locale, so the text varies by device.
		return dateValue == null ? "" : displayDateFormatter.format(dateValue);
	}

	/**
	 * Month and day, e.g. "07/04"; also what is sent for a birthday field.
	 */
	public String getFriendlyBirthdayValue() {
		return dateValue == null ? "" : birthdayDateFormatter.format(dateValue);
	}

	/**
	 * "yyyy-MM-dd", what is sent for a date field.
	 */
	public String getParseableDateValue() {
		// Zero-padded, so a month 7 and day 4 set as "-7-4" go out as "-07-04"; all three getters
		// derive from the same dateValue.
		return dateValue == null ? "" : parseableDateFormatter.format(dateValue);
	}

	/**
	 * The non-empty address parts on one line, e.g. "1 Main St, Springfield, IL, 62701, US".
	 */
	public String getFriendlyAddressMapValue() {
		List<String> parts = new ArrayList<String>();
		if (mapValue != null) {
			// ADDRESS_KEYS fixes the order, and map keys outside it are never shown.
			for (String key : ADDRESS_KEYS) {
				if (!TextUtils.isEmpty(mapValue.get(key))) parts.add(mapValue.get(key));
			}
		}
		// A null map, or one holding only empty parts, gives "".
		return TextUtils.join(", ", parts);
	}
}
