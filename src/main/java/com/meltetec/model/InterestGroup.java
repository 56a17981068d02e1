/*
 * Builds a grouping's name, form type and option names from JSON. It keeps the chosen values in a
 * mutable list that the form edits through addValue, clearValues or getValues.
 */
package com.meltetec.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list's interest grouping from JSON: its groups' names are the options, and values holds the
 * ones chosen on the subscribe form.
 */
public class InterestGroup {
	
	private String name;
	private String type;
	private List<String> options = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();
	
	public InterestGroup(JSONObject newGroupJson) {
		name = newGroupJson.optString("name");
		type = newGroupJson.optString("form_field");
		JSONArray groups = newGroupJson.optJSONArray("groups");
		if (groups != null) {
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.optJSONObject(i);
				// Null or non-object entries are skipped; a group without a name adds "".
				if (group != null) options.add(group.optString("name"));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<String> getOptions() {
		return options;
	}

	/**
	 * The chosen options; the list itself is changed by the multiple-choice dialog.
	 */
	public List<String> getValues() {
		return values;
	}

	/**
	 * In a single-choice group (radio, dropdown) the new value replaces the earlier one.
	 */
	public void addValue(String value) {
		// type is never null, because optString gives "" when form_field is missing, and that case
		// counts as single choice. E.g. with ["A"] chosen, adding "B" to checkboxes gives ["A",
		// "B"], while a radio group gives ["B"].
		if (!type.equals("checkboxes") && !type.equals("hidden")) values.clear();
		if (!values.contains(value)) values.add(value);
	}

	public void clearValues() {
		values.clear();
	}
}
