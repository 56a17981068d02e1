package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.model.MailingList;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SubscribeFormTest extends AppTest {
	HttpServer recorder;
	volatile Map<String, String> sent;
	SubscribeFormNoListActivity form;

	@After
	public void stopRecorder() {
		if (recorder != null) recorder.stop(0);
	}

	/** Opens Weekly News' form, its API calls passing through a recorder that keeps listSubscribe's params. */
	void open() throws Exception {
		signIn(ANN, ANN_KEY);
		String api = System.getProperty("meltetec.api.url");
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String q = ex.getRequestURI().getRawQuery();
			if (q.contains("listSubscribe")) {
				Map<String, String> p = new TreeMap<>();
				for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
					String[] s = kv.split("=", 2);
					if (!s[0].equals("apikey")) p.put(URLDecoder.decode(s[0], StandardCharsets.UTF_8), URLDecoder.decode(s[1], StandardCharsets.UTF_8));
				}
				sent = p;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(api + "?" + q).openConnection(Proxy.NO_PROXY);
			c.setDoOutput(true);
			c.getOutputStream().write(body);
			byte[] answer = c.getInputStream().readAllBytes();
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		recorder.start();
		System.setProperty("meltetec.api.url", "http://127.0.0.1:" + recorder.getAddress().getPort() + "/1.3/");
		form = start(SubscribeFormNoListActivity.class, new Intent().putExtra("list", new MailingList(new JSONObject().put("id", "5e1a2b3c4d"))));
		waitUntil(() -> rows().getChildCount() == 13);
	}

	LinearLayout rows() {
		return form.findViewById(R.id.form_container);
	}

	View row(int i) {
		return rows().getChildAt(i);
	}

	void type(View in, int id, String s) {
		((TextView) in.findViewById(id)).setText(s);
	}

	String value(int i) {
		return ((TextView) row(i).findViewById(R.id.item_value)).getText().toString();
	}

	Dialog tap(View v) {
		v.performClick();
		return ShadowDialog.getLatestDialog();
	}

	void pick(View v, int... items) {
		AlertDialog d = (AlertDialog) tap(v);
		for (int i : items) shadowOf(d).clickOnItem(i);
		ok(d);
	}

	void birthday(String s) {
		AlertDialog d = (AlertDialog) tap(row(6));
		type(d.getWindow().getDecorView(), R.id.birthday, s);
		ok(d);
	}

	void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps submit and gives the message of the alert that answers it. */
	String submit() {
		Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.submit_form).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	// Every field and group kind filled as a user does: values by type, GROUPINGS numbered, commas escaped; success clears the form; the member exists (refusal with the link cut).
	@Test
	public void subscribeSendsEveryFieldKindAndClearsForm() throws Exception {
		open();
		type(row(0), R.id.item_input, "zoe@example.com");
		type(row(1), R.id.item_input, "Zoe");
		type(row(8), R.id.item_input, "555-0100");
		pick(row(3), 1);
		pick(row(4), 1);
		assertEquals("Monthly", value(4));
		DatePickerDialog date = (DatePickerDialog) tap(row(5));
		date.updateDate(2021, 2, 5);
		ok(date);
		birthday("7/4");
		assertEquals("07/04", value(6));

		tap(row(7));
		Intent started = nextStarted(form);
		AddressActivity address = start(AddressActivity.class, started);
		View a = address.getWindow().getDecorView();
		type(a, R.id.address1, "1 Main St");
		type(a, R.id.city, "Springfield");
		type(a, R.id.zip, "62701");
		pick(address.findViewById(R.id.country_button), AddressActivity.COUNTRY_NAMES.indexOf("USA"));
		address.findViewById(R.id.submit_form).performClick();
		shadowOf(form).receiveResult(started, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		assertEquals("1 Main St, Springfield, 62701, US", value(7));

		pick(row(9), 1, 2);
		pick(row(11), 0, 1);
		pick(row(12), 0);
		assertEquals("Tips, Tricks, Events", value(9));
		assertEquals("Subscription successful", submit());
		assertEquals("{double_optin=false, email_address=zoe@example.com, id=5e1a2b3c4d, merge_vars[ADDR][addr1]=1 Main St, "
				+ "merge_vars[ADDR][city]=Springfield, merge_vars[ADDR][country]=US, merge_vars[ADDR][zip]=62701, merge_vars[BDAY]=07/04, "
				+ "merge_vars[FNAME]=Zoe, merge_vars[FREQ]=Monthly, merge_vars[GROUPINGS][0][groups]=Tips\\, Tricks,Events, "
				+ "merge_vars[GROUPINGS][0][name]=Interests, merge_vars[GROUPINGS][1][groups]=, merge_vars[GROUPINGS][1][name]=Region, "
				+ "merge_vars[GROUPINGS][2][groups]=Paid, merge_vars[GROUPINGS][2][name]=Plan, merge_vars[GROUPINGS][3][groups]=VIP, "
				+ "merge_vars[GROUPINGS][3][name]=Internal, merge_vars[PHONE]=555-0100, "
				+ "merge_vars[SINCE]=2021-03-05, merge_vars[TOPIC]=Travel, send_welcome=false}", sent.toString());

		assertEquals(13, rows().getChildCount());
		assertEquals("", ((TextView) row(0).findViewById(R.id.item_input)).getText().toString());
		assertEquals("Set favorite topic", value(3));
		assertEquals("Set address", value(7));
		assertEquals("", value(9));
		type(row(0), R.id.item_input, "zoe@example.com");
		assertEquals("zoe@example.com is already subscribed to list Weekly News. ", submit());
		assertFalse(sent.toString().matches(".*(Zoe|Travel|03-05|07/04|Springfield|VIP).*"));
	}

	// The API's refusals (bad email, required field) reach the user as the alert message; an unparsable birthday leaves no date.
	@Test
	public void refusalsShowApiMessage() throws Exception {
		open();
		type(row(0), R.id.item_input, "nope");
		assertEquals("Invalid Email Address: nope", submit());
		type(row(0), R.id.item_input, "new@example.com");
		birthday("7/4");
		birthday("x/y");
		assertEquals("", value(6));
		assertEquals("First Name must be provided - Please enter a value", submit());
		assertFalse(sent.containsKey("merge_vars[BDAY]"));
	}
}
