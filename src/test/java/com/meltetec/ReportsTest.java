/*
 * Tests the report screens: the chatter feed, the sent campaigns list, report detail with its
 * figures, chart, email menu and buttons, and the geo opens, tweets and ecommerce lists. Failure
 * cases come from a wrong stored key or a stopped server. rows() joins chosen fields of every
 * adapter row with '|' so that one string comparison checks a whole list. Campaigns are passed on
 * with only their id, and each screen loads the rest itself.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.model.Campaign;
import com.meltetec.model.ChatterMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ReportsTest extends AppTest {
	/** The given fields of every row, once the answer has arrived, each followed by '|'. */
	static String rows(ListActivity a, int... ids) {
		ListView l = a.getListView();
		// Rows are read only once the adapter has some, so an empty list times out here instead of
		// returning "".
		waitUntil(() -> l.getAdapter().getCount() > 0);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			for (int id : ids) s.append(text(l.getAdapter().getView(i, null, l), id)).append('|');
		}
		return s.toString();
	}

	static String empty(ListActivity a) {
		// The empty view is awaited, since the screen sets it once the answer has come.
		waitUntil(() -> a.getListView().getEmptyView() != null);
		return ((TextView) a.getListView().getEmptyView()).getText().toString();
	}

	/** The June Newsletter, as the report screen passes it on. */
	static Intent june() throws Exception {
		// org.json accepts unquoted keys and values, so this gives a campaign with only its id.
		return new Intent().putExtra("campaign", new Campaign(new JSONObject("{id: c61e0a9b24}")));
	}

	static String opened(Intent i) {
		Campaign c = (Campaign) i.getSerializableExtra("campaign");
		// getShortClassName starts with "." for a class in the app's package, giving for example
		// ".ReportDetailActivity c61e0a9b24". A browser intent has no campaign, so its URL is
		// shown instead.
		return i.getComponent().getShortClassName() + " " + (c == null ? i.getStringExtra("url") : c.getCampaignId());
	}

	// chatter rows newest first with message, date and each type's own icon
	@Test
	public void chatterShowsIconPerType() {
		signIn(ANN, ANN_KEY);
		ChatterActivity c = start(ChatterActivity.class, new Intent());
		// Only the newest row's message and date are checked.
		assertTrue(rows(c, R.id.message, R.id.dateline).startsWith("ivy@example.com subscribed to Weekly News|6/12/24|"));
		ListAdapter a = c.getListView().getAdapter();
		Map<String, Integer> icons = new HashMap<>();
		for (int i = 0; i < a.getCount(); i++) {
			ImageView icon = a.getView(i, null, c.getListView()).findViewById(R.id.icon);
			// One entry per type, where the last row of a type wins. A type missing from the feed
			// would make get return null and the int unboxing below throw.
			icons.put(((ChatterMessage) a.getItem(i)).getType(), shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals(R.drawable.icon_subscribe, (int) icons.get(ChatterMessage.TYPE_SUBSCRIBE));
		assertEquals(R.drawable.icon_unsubscribe, (int) icons.get(ChatterMessage.TYPE_UNSUBSCRIBE));
		assertEquals(R.drawable.icon_profile, (int) icons.get(ChatterMessage.TYPE_PROFILE_UPDATE));
		assertEquals(R.drawable.icon_addressbook, (int) icons.get(ChatterMessage.TYPE_LIST_IMPORT));
		assertEquals(R.drawable.icon_forward, (int) icons.get(ChatterMessage.TYPE_FORWARD_TO_FRIEND));
	}

	// sent campaigns newest first; a tap opens the report: figures, rates, chart, email and buttons
	@Test
	public void reportsOpenReportDetail() throws Exception {
		signIn(ANN, ANN_KEY);
		ReportsActivity r = start(ReportsActivity.class, new Intent());
		assertEquals("June Newsletter|Sent on 6/3/24 to 11 recipients.|May Newsletter|Sent on 5/15/24 to 11 recipients.|"
				+ "Readers Digest #12|Sent on 12/15/23 to 254 recipients.|New Arrivals Feed|Sent on 11/20/23 to 236 recipients.|", rows(r, R.id.title, R.id.subtitle));
		r.getListView().performItemClick(null, 0, 0);
		Intent next = nextStarted(r);
		assertEquals(".ReportDetailActivity c61e0a9b24", opened(next));

		ReportDetailActivity d = start(ReportDetailActivity.class, next);
		// The opens figure stays empty until the report answer arrives.
		waitUntil(() -> !text(d, R.id.opens).isEmpty());
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.title, R.id.sent, R.id.opens, R.id.open_rate, R.id.unopened, R.id.unopened_rate, R.id.clicks, R.id.click_rate,
				R.id.unsubs, R.id.complaints, R.id.bounced, R.id.forwarded, R.id.delivered, R.id.errors, R.id.lastopened, R.id.lastclicked}) {
			s.append(text(d, id)).append('|');
		}
		// The figures agree with each other: 9 delivered is 11 sent less 2 bounced, 8/9 = 88.89%,
		// 1/11 = 9.09% and 3/11 = 27.27%.
		assertEquals("June Newsletter|Sent on 6/3/24 to 11 recipients.|8|88.89%|1|9.09%|3|27.27%|1|1|2|1|9|0|Last Opened 6/4/24|Last Clicked 6/3/24|", s.toString());
		assertEquals("\"Fresh recipes for June\"", text(d, R.id.subject));
		ImageView chart = d.findViewById(R.id.chart_view);
		waitUntil(() -> chart.getDrawable() != null);
		assertEquals(16, ((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth());

		shadowOf(d).clickMenuItem(R.id.email_report);
		// The chooser carries the send intent in EXTRA_INTENT.
		Intent chooser = nextStarted(d), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/html", chooser.getAction() + " " + send.getAction() + " " + send.getType());
		assertEquals("[MailChimp Report] June Newsletter", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("Sent to 11 recipients on 6/3/24.\n\nOpened8Bounced2Unopened1Click Rate27.27%"));

		String[] want = {".BrowserActivity http://archive.example/c/c61e0a9b24", ".ReportTweetActivity c61e0a9b24", ".ReportGeoOpensActivity c61e0a9b24",
				".ReportEcommerceActivity c61e0a9b24"};
		int[] buttons = {R.id.archive_button, R.id.tweets_button, R.id.locations_button, R.id.ecommerce_button};
		// Buttons and expected targets are paired by index.
		for (int i = 0; i < 4; i++) {
			d.findViewById(buttons[i]).performClick();
			assertEquals(want[i], opened(nextStarted(d)));
		}

		// another report, its figures not in yet: nothing to email
		server.stop();
		// The server is already down, so no figures for this other campaign ever arrive.
		ReportDetailActivity may = start(ReportDetailActivity.class, new Intent().putExtra("campaign", new Campaign(new JSONObject("{id: b2f48c7d10}"))));
		shadowOf(may).clickMenuItem(R.id.email_report);
		assertNull(nextStarted(may));
	}

	// a report on an extra-high density screen, of a campaign that nobody has opened yet, still gets its opens chart
	@Test
	@Config(qualifiers = "xhdpi")
	public void unopenedReportChartOnXhdpi() throws Exception {
		// The second account, whose campaign has zero opens.
		signIn(BOB, BOB_KEY);
		ReportDetailActivity d = start(ReportDetailActivity.class, new Intent().putExtra("campaign", new Campaign(new JSONObject("{id: b8d1f4a6c2}"))));
		waitUntil(() -> ListsTest.placeholder(d, R.id.chart_view));
		assertEquals("0", text(d, R.id.opens));
	}

	// a resume while the answer is on its way: every dialog closes and the rows show once
	@Test
	public void resumeWhileLoadingShowsRowsOnce() throws Exception {
		signIn(ANN, ANN_KEY);
		// Three different methods, since calls counts accumulate within a test.
		assertEquals(3, ListsTest.count(resumeWhileLoading(ReportEcommerceActivity.class, june(), "campaignEcommOrders")));
		assertEquals(6, ListsTest.count(resumeWhileLoading(ReportGeoOpensActivity.class, june(), "campaignGeoOpens")));
		assertEquals(2, ListsTest.count(resumeWhileLoading(ReportTweetActivity.class, june(), "campaignEepUrlStats")));
	}

	// opens per country, most first, no flag where the app has none
	@Test
	public void geoOpensPerCountry() throws Exception {
		signIn(ANN, ANN_KEY);
		ReportGeoOpensActivity g = start(ReportGeoOpensActivity.class, june());
		assertEquals("United States|4|Canada|1|Germany|1|France|1|United Kingdom|1|Japan|1|", rows(g, R.id.location, R.id.count));
		// The first row, United States, has no icon drawable at all.
		assertNull(((ImageView) g.getListView().getAdapter().getView(0, null, g.getListView()).findViewById(R.id.icon)).getDrawable());
	}

	// the campaign's tweets with handle and date
	@Test
	public void tweetsOfCampaign() throws Exception {
		signIn(ANN, ANN_KEY);
		ReportTweetActivity t = start(ReportTweetActivity.class, june());
		assertEquals("cookfan (6/3/24)|Great recipes in this week's Weekly News!|annreads (6/3/24)|Loving the June issue|", rows(t, R.id.handle, R.id.tweet));
	}

	// the campaign's orders and their grand total
	@Test
	public void ecommerceOrdersAndTotal() throws Exception {
		signIn(ANN, ANN_KEY);
		ReportEcommerceActivity e = start(ReportEcommerceActivity.class, june());
		assertEquals("$42.5 on 6/3/24|ann.reader@example.com|$19.99 on 6/4/24|grace@example.com|$120 on 6/5/24|ben.ortiz@example.com|",
				rows(e, R.id.title, R.id.subtitle));
		// 42.5 + 19.99 + 120 = 182.49.
		assertEquals("$182.49", text(e, R.id.ecommerce_grand_total));
		assertEquals(View.VISIBLE, e.findViewById(R.id.table).getVisibility());
	}

	// an API error answer (wrong key stored) leaves the lists empty with their messages, no total
	@Test
	public void wrongKeyShowsEmptyScreens() throws Exception {
		// The stored key is not the account's, so the server answers with an API error instead of
		// data.
		signIn(ANN, "0000-us2");
		assertEquals("Looks like you haven't sent any campaigns.", empty(start(ReportsActivity.class, new Intent())));
		ReportEcommerceActivity e = start(ReportEcommerceActivity.class, june());
		assertEquals("Bummer. We couldn't find any eCommerce orders for this campaign.", empty(e));
		assertEquals(View.GONE, e.findViewById(R.id.table).getVisibility());
	}

	// the server unreachable: an alert instead of the report
	@Test
	public void unreachableShowsNetworkTrouble() {
		signIn(ANN, ANN_KEY);
		server.stop();
		start(ReportsActivity.class, new Intent());
		assertEquals("Unable to reach MailChimp right now.", alertMessage());
		// The same alert also carries its own title.
		assertEquals("Network Trouble", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}
}
