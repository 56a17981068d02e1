/*
 * Reads one eCommerce order's email, total and date from JSON. A date that fails to parse is
 * logged and left null, and getFriendlyDate shows the epoch instead.
 */
package com.meltetec.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One eCommerce order of a campaign.
 */
public class Order {
	
	//
	// date formatters
	//
	static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String email;
	private double orderAmount;
	private Date orderDate;
	
	public Order(JSONObject newOrderJson) {
		email = newOrderJson.optString("email");
		// A missing order_total reads as NaN, the fallback of optDouble.
		orderAmount = newOrderJson.optDouble("order_total");
		try {
			orderDate = parseDateFormatter.parse(newOrderJson.optString("order_date"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getEmail() {
		return email;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public String getFriendlyDate() {
		// unfortunately, the date coming from JSON data may not be able to be parsed...catch the NULL and show 0 time if so
		if (orderDate == null) orderDate = new Date(0);
		return displayDateFormatter.format(orderDate);
	}
}
