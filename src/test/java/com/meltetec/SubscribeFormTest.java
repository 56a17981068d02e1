/*
 * Robolectric tests of the subscribe form for one mailing list, driven as a user would drive it:
 * typing into rows, choosing in dialogs, filling the address screen and tapping submit. The form
 * shows thirteen rows: the list's nine merge fields, then four interest groupings. The helpers
 * reach rows by index, so a change in field order breaks these tests. open() installs a proxy that
 * records each listSubscribe call's parameters into sent, which the tests compare with what was
 * entered. Dialogs are taken as Robolectric's latest dialog, so each helper acts on the dialog
 * that its own tap opened.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meltetec.model.MailingList;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SubscribeFormTest extends AppTest {
	/**
	 * Written from the proxy callback during a submit and read by the test afterwards; volatile
	 * makes the new map visible to the reading thread.
	 */
	volatile Map<String, String> sent;
	SubscribeFormNoListActivity form;

	/**
	 * Only the list id is given; the form loads the list's fields and groupings itself.
	 */
	static Intent weekly() throws Exception {
		return new Intent().putExtra("list", new MailingList(new JSONObject().put("id", "5e1a2b3c4d")));
	}

	/** Opens Weekly News' form, its API calls passing through a proxy that keeps listSubscribe's params. */
	void open() throws Exception {
		signIn(ANN, ANN_KEY);
		proxy((method, body, ex) -> {
			if (method.equals("listSubscribe")) {
				Map<String, String> p = new TreeMap<>();
				for (String kv : body.split("&")) {
					String[] s = kv.split("=", 2);
					// The key is dropped so the map holds only form data. Names and values are
					// URL-decoded, and the TreeMap sorts them, which fixes the order of the
					// expected string in the first test.
					if (!s[0].equals("apikey")) p.put(URLDecoder.decode(s[0], StandardCharsets.UTF_8), URLDecoder.decode(s[1], StandardCharsets.UTF_8));
				}
				sent = p;
			}
			return false;
		});
		form = start(SubscribeFormNoListActivity.class, weekly());
		// 13 rows appear only once both the merge fields and the groupings have loaded, so the
		// tests never see half a form.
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
		// Each index is clicked in turn, so a multiple-choice dialog ends with every listed item
		// toggled once.
		for (int i : items) shadowOf(d).clickOnItem(i);
		ok(d);
	}

	void birthday(String s) {
		// Row 6 is the birthday row; its dialog holds an R.id.birthday text field instead of a
		// date picker.
		AlertDialog d = (AlertDialog) tap(row(6));
		type(d.getWindow().getDecorView(), R.id.birthday, s);
		ok(d);
	}

	void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button click posted, so the row shows its new
		// value before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent started;

	/** Opens the address screen from its row. */
	AddressActivity address() {
		tap(row(7));
		// Kept so that save can return the address screen's result against the same intent the
		// form started.
		started = nextStarted(form);
		return start(AddressActivity.class, started);
	}

	/** Saves the address screen and hands its result to the form. */
	void save(AddressActivity address) {
		address.findViewById(R.id.submit_form).performClick();
		// The result is delivered by hand: the address screen's result code and intent are passed
		// to the form's onActivityResult path.
		shadowOf(form).receiveResult(started, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
	}

	/** Taps submit and gives the message of the alert that answers it. */
	String submit() {
		Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.submit_form).performClick();
		// The previous alert and the progress dialog shown while the request runs are both
		// skipped, so the wait ends only on the alert that answers this submit.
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
		// The month is zero-based, so (2021, 2, 5) is 5 March 2021 and goes out as
		// SINCE=2021-03-05.
		date.updateDate(2021, 2, 5);
		ok(date);
		birthday("7/4");
		// The birthday is padded to two digits per part: "7/4" shows and is sent as "07/04".
		assertEquals("07/04", value(6));

		AddressActivity address = address();
		View a = address.getWindow().getDecorView();
		type(a, R.id.address1, "1 Main St");
		type(a, R.id.address2, "Apt 4");
		type(a, R.id.city, "Springfield");
		type(a, R.id.zip, "62701");
		// The picker index comes from COUNTRY_NAMES, so "USA" selects the entry that is stored and
		// sent as the code US.
		pick(address.findViewById(R.id.country_button), AddressActivity.COUNTRY_NAMES.indexOf("USA"));
		save(address);
		// The summary joins the filled parts with ", " in form order, with the country code last.
		assertEquals("1 Main St, Apt 4, Springfield, 62701, US", value(7));
		// the address screen opens with the saved parts; a part cleared there leaves the address
		address = address();
		assertEquals("Apt 4", text(address, R.id.address2));
		type(address.getWindow().getDecorView(), R.id.address2, "");
		save(address);
		// With address2 cleared, its part and its separator both drop out of the summary, and
		// addr2 is not sent.
		assertEquals("1 Main St, Springfield, 62701, US", value(7));

		pick(row(9), 1, 2);
		pick(row(11), 0, 1);
		pick(row(12), 0);
		assertEquals("Tips, Tricks, Events", value(9));
		assertEquals("Subscription successful", submit());
		// Keys follow TreeMap order. A comma inside a group name goes out escaped (Tips\, Tricks),
		// while a plain comma separates groups. A grouping left empty is still sent, with an empty
		// groups value.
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
		// The API's refusal for a member already on the list carries a profile link; the alert
		// keeps the text up to the link, hence the trailing space.
		assertEquals("zoe@example.com is already subscribed to list Weekly News. ", submit());
		// sent now holds only the second submit's fields, so none of the first submit's values
		// survived the form being cleared.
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
		// An unparsable birthday clears the "07/04" set just before instead of keeping it.
		assertEquals("", value(6));
		assertEquals("First Name must be provided - Please enter a value", submit());
		// The refused submit was still recorded by the proxy, and it carried no birthday.
		assertFalse(sent.containsKey("merge_vars[BDAY]"));
	}

	// A failed load clears both forms' lists. Merge fields failing first: the groups' answer, then submit, do nothing.
	// Groups failing after the merge rows show: the address row does nothing. The forms come back on the next resume.
	@Test
	public void failedLoadLeavesFormsInert() throws Exception {
		signIn(ANN, ANN_KEY);
		// The same steps run on both form kinds: the row layout and the ListActivity one.
		for (Class<? extends Activity> type : List.of(SubscribeFormNoListActivity.class, SubscribeFormActivity.class)) {
			// A CountDownLatch cannot be reset, so each hold needs a new one.
			release = new CountDownLatch(1);
			proxy((m, body, ex) -> m.equals("listMergeVars") ? failed(ex) : m.equals("listInterestGroupings") && held());
			// Taken before the screen starts, so the wait below counts only this pass's groupings
			// answer.
			int answered = groupAnswers();
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, weekly()).setup();
			assertEquals("Unable to reach MailChimp right now.", alertMessage());
			release.countDown();
			// Waits for the released groupings answer to arrive after the merge fields failed; the
			// form must ignore it.
			waitUntil(() -> groupAnswers() > answered);
			Dialog shown = ShadowDialog.getLatestDialog();
			screen.get().findViewById(R.id.submit_form).performClick();
			// The same latest dialog means submit opened nothing, neither a progress dialog nor an
			// alert.
			assertSame(shown, ShadowDialog.getLatestDialog());

			release = new CountDownLatch(1);
			proxy((m, body, ex) -> m.equals("listInterestGroupings") && (held() || failed(ex)));
			screen.pause().resume();
			// 9 rows means the merge fields are shown while the groupings are still held back.
			waitUntil(() -> shownFields(screen.get()) == 9);
			release.countDown();
			alertMessage();
			// The address entry is at position 8 in the list form and child 7 in the row layout.
			if (type == SubscribeFormActivity.class) ((ListActivity) screen.get()).getListView().performItemClick(null, 8, 0);
			else ((LinearLayout) screen.get().findViewById(R.id.form_container)).getChildAt(7).performClick();
			// null shows the address tap started no screen after the groupings failed.
			assertNull(nextStarted(screen.get()));

			proxy((m, body, ex) -> false);
			screen.pause().resume();
			// With every call let through again, a resume rebuilds the full 13 rows.
			waitUntil(() -> shownFields(screen.get()) == 13);
		}
	}

	static int groupAnswers() {
		// Counts "MailChimp" log lines that contain form_field, a key found in groupings answers,
		// so each new line marks one groupings answer received.
		return (int) ShadowLog.getLogsForTag("MailChimp").stream().filter(l -> l.msg.contains("form_field")).count();
	}

	/** The rows of fields and groups a form shows. */
	static int shownFields(Activity form) {
		if (form instanceof ListActivity) {
			ListAdapter a = ((ListActivity) form).getListAdapter();
			int n = 0;
			// String items are not fields and are not counted; before the adapter is set, a is
			// null and the count stays 0.
			for (int i = 0; a != null && i < a.getCount(); i++) n += a.getItem(i) instanceof String ? 0 : 1;
			return n;
		}
		return ((LinearLayout) form.findViewById(R.id.form_container)).getChildCount();
	}
}
