/*
 * Tests the list screens for the first account: the lists tab with paging and star ratings, list
 * detail with its figures, buttons and menu, members with paging, search and recent mode, member
 * detail, email clients, locations and the list picker. The helpers start a screen, poll its
 * adapter count until the expected page has arrived, and follow each started intent by asserting
 * its target and starting that screen with the same intent. The counts (25, 27, 250, 267) are
 * those of the server data for that account.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltetec.model.ListMember;
import com.meltetec.model.MailingList;
import com.meltetec.util.SeparatedListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class ListsTest extends AppTest {
	/**
	 * Left to right, the order in which stars() reads the star images.
	 */
	static final int[] STARS = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five};

	@Before
	public void ann() {
		signIn(ANN, ANN_KEY);
	}

	static int count(ListActivity a) {
		ListAdapter ad = a.getListAdapter();
		// A screen with no adapter yet counts as empty, so waitUntil can poll before the first
		// answer arrives.
		return ad == null ? 0 : ad.getCount();
	}

	static View row(ListActivity a, int i) {
		// With no view to reuse, each call builds a fresh row and carries no state from an earlier
		// one.
		return a.getListAdapter().getView(i, null, a.getListView());
	}

	/** The drawable resources of the five stars in a view. */
	static String stars(View v) {
		String s = "";
		for (int id : STARS) {
			// Each star becomes one letter (F full, H half, - empty, ? anything else), so "FFFFH"
			// reads as four full stars and a half.
			int r = shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
			s += r == R.drawable.star_full ? "F" : r == R.drawable.star_half ? "H" : r == R.drawable.star_empty ? "-" : "?";
		}
		return s;
	}

	/** Whether the view shows the stub server's 16x16 placeholder image. */
	static boolean placeholder(Activity a, int id) {
		// The bitmap width of 16 is what marks the placeholder; any other bitmap, or a drawable
		// that is not a bitmap, gives false.
		return ((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth() == 16;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = nextStarted(from);
		// The screen is started with the very intent it was sent, so its extras reach it
		// unchanged.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return start(type, i);
	}

	static void tap(ListActivity a, int position) {
		// The click carries only the position; no row view and an id of 0.
		a.getListView().performItemClick(null, position, 0);
	}

	static MailingList list(Intent i) {
		return (MailingList) i.getSerializableExtra("list");
	}

	/** The lists tab, its first page loaded. */
	static ListsActivity lists() {
		ListsActivity a = start(ListsActivity.class, new Intent());
		// 25 is a full first page of lists.
		waitUntil(() -> count(a) == 25);
		return a;
	}

	/** The detail of the list at that position of the lists tab, once its counts show. */
	static ListDetailActivity detail(int position) {
		ListsActivity a = lists();
		tap(a, position);
		ListDetailActivity d = next(a, ListDetailActivity.class);
		// The member count gains its "Members" suffix once the figures are shown, which marks the
		// detail as loaded.
		waitUntil(() -> text(d, R.id.member_count).endsWith("Members"));
		return d;
	}

	/** Clicks a detail button and starts the screen it opens. */
	static <T extends Activity> T open(ListDetailActivity d, int button, Class<T> type) {
		d.findViewById(button).performClick();
		return next(d, type);
	}

	// Lists: first page of 25, star ratings, load more brings all 27, footer tap opens nothing.
	@Test
	public void listsPageByPageWithStars() {
		ListsActivity a = lists();
		assertEquals(View.VISIBLE, a.findViewById(R.id.load_items_button).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.load_more_status).getVisibility());
		View weekly = row(a, 0), readers = row(a, 1);
		assertEquals("Weekly News", text(weekly, R.id.title));
		assertEquals("10", text(weekly, R.id.count));
		assertEquals("FFFFH", stars(weekly));
		assertEquals("267", text(readers, R.id.count));
		assertEquals("FFF--", stars(readers));
		// a row scrolled out and reused for a list with fewer stars
		assertEquals("FFF--", stars(a.getListAdapter().getView(1, weekly, a.getListView())));

		a.findViewById(R.id.load_items_button).performClick();
		// The second page adds the last two lists: 25 + 2 = 27.
		waitUntil(() -> count(a) == 27);
		assertEquals("Archive 25", text(row(a, 26), R.id.title));
		assertEquals("27 Lists Loaded", text(a, R.id.load_more_status));
		assertEquals(View.GONE, a.findViewById(R.id.load_items_button).getVisibility());
		// With rows at positions 0 to 26, position 27 is the footer.
		tap(a, 27);
		assertNull(nextStarted(a));
	}

	// Lists: an unreachable service shows the network alert; load more and a row then do nothing.
	@Test
	public void listsUnreachableShowsAlert() {
		failedLoadMoreDoesNothing(lists());
	}

	/** With the service gone, load more shows the network alert; load more again and the first row then do nothing. */
	void failedLoadMoreDoesNothing(ListActivity a) {
		// With the server stopped the connection is refused; no proxy is involved here.
		server.stop();
		a.findViewById(R.id.load_items_button).performClick();
		assertEquals("Unable to reach MailChimp right now.", alertMessage());
		a.findViewById(R.id.load_items_button).performClick();
		tap(a, 0);
		assertNull(nextStarted(a));
	}

	// List detail on an extra-high density screen: the chart has a size; it is drawn again when the screen is recreated.
	@Test
	@Config(qualifiers = "xhdpi")
	public void listDetailChartOnRecreate() {
		ListsActivity a = lists();
		tap(a, 0);
		// The screen is built through a controller rather than start() so that it can be
		// recreated.
		ActivityController<ListDetailActivity> d = Robolectric.buildActivity(ListDetailActivity.class, nextStarted(a)).setup();
		waitUntil(() -> placeholder(d.get(), R.id.chart_view));
		// After recreate, d.get() returns the new activity, so the count and chart below are those
		// of the rebuilt screen.
		d.recreate();
		assertEquals("10 Members", text(d.get(), R.id.member_count));
		waitUntil(() -> placeholder(d.get(), R.id.chart_view));
	}

	// List detail: counts and rates from the data, growth chart, buttons and menu.
	@Test
	public void listDetailFiguresChartButtonsAndMenu() {
		ListDetailActivity d = detail(0);
		assertEquals("Weekly News", d.getTitle().toString());
		assertEquals("10 Members", text(d, R.id.member_count));
		// The six figures are joined with spaces so that one assertion covers them all.
		assertEquals("1 0 12 1 1 1", text(d, R.id.sub_rate) + " " + text(d, R.id.unsub_rate) + " " + text(d, R.id.target_rate)
				+ " " + text(d, R.id.subscribes) + " " + text(d, R.id.unsubscribes) + " " + text(d, R.id.cleaned));
		waitUntil(() -> placeholder(d, R.id.chart_view));

		d.findViewById(R.id.recent_button).performClick();
		Intent i = nextStarted(d);
		assertEquals(ListMembersActivity.class.getName(), i.getComponent().getClassName());
		// The recent button sets both flags, while the members button sets only the reload flag.
		assertTrue(i.getBooleanExtra("only_load_recent_subs", false) && i.getBooleanExtra("force_reload_data", false));
		assertEquals("5e1a2b3c4d", list(i).getListId());
		d.findViewById(R.id.members_button).performClick();
		i = nextStarted(d);
		assertEquals(ListMembersActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("force_reload_data", false) && !i.hasExtra("only_load_recent_subs"));
		d.findViewById(R.id.clients_button).performClick();
		assertEquals(ListEmailClientsActivity.class.getName(), nextStarted(d).getComponent().getClassName());
		d.findViewById(R.id.locations_button).performClick();
		i = nextStarted(d);
		assertEquals(ListMemberLocationsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("Weekly News", list(i).getName());

		shadowOf(d).clickMenuItem(R.id.subscribe_item);
		i = nextStarted(d);
		assertEquals(SubscribeFormNoListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("5e1a2b3c4d", list(i).getListId());
		shadowOf(d).clickMenuItem(R.id.epp_url_item);
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied signup address ends with the list id.
		assertEquals("http://eepurl.example/5e1a2b3c4d", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// Members: pages of 250, search among the loaded members, then load more, recent-subscribers mode.
	@Test
	public void membersPagesSearchAndRecent() {
		ListDetailActivity d = detail(1);
		ListMembersActivity m = open(d, R.id.members_button, ListMembersActivity.class);
		waitUntil(() -> count(m) == 250);
		assertEquals(View.VISIBLE, m.findViewById(R.id.load_items_button).getVisibility());
		assertEquals("reader1@example.net", text(row(m, 0), R.id.item_label));

		// The search runs as a separate screen over the 250 members loaded so far. "r100@" matches
		// only reader100@, since no other loaded address has "r100@" in it.
		ListMembersActivity s = start(ListMembersActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "r100@"));
		assertEquals("Search Results", s.getTitle().toString());
		assertEquals(1, count(s));
		tap(s, 0);
		Intent i = nextStarted(s);
		assertEquals(MemberDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("reader100@example.net", ((ListMember) i.getSerializableExtra("member")).getEmail());
		// Closing the search screen leaves the members screen and its loaded page as they were.
		s.finish();

		// load more after the search, on the earlier screen
		m.findViewById(R.id.load_items_button).performClick();
		// The second page brings the last 17: 250 + 17 = 267.
		waitUntil(() -> count(m) == 267);
		assertEquals("267 Members Loaded", text(m, R.id.load_more_status));

		// 267 members: page size 30 (267 % 30 >= 25), page 8, the last 27 subscribers
		ListMembersActivity r = open(d, R.id.recent_button, ListMembersActivity.class);
		waitUntil(() -> count(r) == 27);
		assertEquals("reader271@example.net", text(row(r, 0), R.id.item_label));
		assertEquals("27 Members Loaded", text(r, R.id.load_more_status));
	}

	// Members: after a failed load more, load more, a row and a search do nothing.
	@Test
	public void membersFailedLoadMoreDoesNothing() {
		ListMembersActivity m = open(detail(1), R.id.members_button, ListMembersActivity.class);
		waitUntil(() -> count(m) == 250);
		failedLoadMoreDoesNothing(m);
		// The search runs after the failed load and finds no row.
		assertEquals(0, count(start(ListMembersActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "r100@"))));
	}

	// The tapped member's profile, stars, avatar, merge fields and groups.
	@Test
	public void memberDetailFromMembers() {
		ListMembersActivity m = open(detail(0), R.id.members_button, ListMembersActivity.class);
		waitUntil(() -> count(m) == 10);
		tap(m, 2);
		MemberDetailActivity p = next(m, MemberDetailActivity.class);
		TableLayout merges = (TableLayout) p.findViewById(R.id.merge_table), groups = (TableLayout) p.findViewById(R.id.groups_table);
		// Both the merge rows and the avatar are awaited before anything is read.
		waitUntil(() -> merges.getChildCount() > 0 && placeholder(p, R.id.avatar));
		assertEquals("ann.reader@example.com", text(p, R.id.member_email));
		assertEquals("Ann Reader", text(p, R.id.name));
		assertEquals("Member Since 1/8/24", text(p, R.id.member_since));
		assertEquals("CA Gmail", text(p, R.id.location) + " " + text(p, R.id.client));
		assertEquals("FFFFF", stars(p.findViewById(R.id.member_rating)));
		assertEquals(12, merges.getChildCount());
		assertEquals("Favorite Topic: Recipes", cells(merges, 0));
		// Row 8 joins the parts of the address into a single text.
		assertEquals("Address: 1 Main St, Springfield, CA, 90210, US", cells(merges, 8));
		assertEquals(View.VISIBLE, p.findViewById(R.id.merge_section_header).getVisibility());
		assertEquals(8, groups.getChildCount());
		assertEquals("Region: North", cells(groups, 2));
		assertEquals(View.VISIBLE, p.findViewById(R.id.groups_section_header).getVisibility());
	}

	static String cells(TableLayout t, int i) {
		// Each merge and group row has a title and a text cell, read as "title: text".
		TableRow row = (TableRow) t.getChildAt(i);
		return text(row, R.id.title) + ": " + text(row, R.id.text);
	}

	// Email clients: Mobile and Desktop sections with shares as percents.
	@Test
	public void emailClientsInSections() {
		ListEmailClientsActivity c = open(detail(0), R.id.clients_button, ListEmailClientsActivity.class);
		waitUntil(() -> c.getListAdapter() instanceof SeparatedListAdapter);
		// The 8 rows include the two section headers: Mobile at 0 and Desktop at 3, so the mobile
		// clients sit at 1 and 2 and the desktop clients at 4 to 7.
		assertEquals(8, count(c));
		// A header row is a bare TextView, unlike the client rows.
		assertEquals("Mobile", ((TextView) row(c, 0)).getText().toString());
		assertEquals("iPhone 33.33%", text(row(c, 1), R.id.email_client) + " " + text(row(c, 1), R.id.percent));
		assertEquals("Desktop", ((TextView) row(c, 3)).getText().toString());
		assertEquals("Gmail 22.22%", text(row(c, 4), R.id.email_client) + " " + text(row(c, 4), R.id.percent));
	}

	// Member locations: countries with shares, the known total, help page from the menu.
	@Test
	public void memberLocationsAndHelp() {
		ListMemberLocationsActivity l = open(detail(0), R.id.locations_button, ListMemberLocationsActivity.class);
		waitUntil(() -> count(l) == 7);
		assertEquals("90%", text(l, R.id.known_percentage));
		assertEquals("United Kingdom 20%", text(row(l, 0), R.id.location) + " " + text(row(l, 0), R.id.count));
		// Index 6 is the last of the 7 countries.
		assertEquals("Japan 10%", text(row(l, 6), R.id.location) + " " + text(row(l, 6), R.id.count));
		shadowOf(l).clickMenuItem(R.id.location_data_item);
		Intent i = nextStarted(l);
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(l.getString(R.string.locations_kb_url), i.getStringExtra("url"));
	}

	// The list picker as the main menu opens it (modal); a tap opens the form for that list.
	@Test
	public void selectListOpensForm() {
		// The "modal" extra asks for the picker as the main menu opens it.
		SelectListActivity s = start(SelectListActivity.class, new Intent().putExtra("modal", true));
		waitUntil(() -> count(s) == 25);
		assertEquals("Readers Club", text(row(s, 1), R.id.item_label));
		assertEquals(View.VISIBLE, s.findViewById(R.id.load_items_button).getVisibility());
		tap(s, 1);
		Intent i = nextStarted(s);
		assertEquals(SubscribeFormNoListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("7b3d9f1a2c", list(i).getListId());
	}

	// List picker, email clients and locations: a resume while the answer is on its way; every dialog closes and the rows show once.
	@Test
	public void resumeWhileLoadingShowsRowsOnce() throws Exception {
		Intent weekly = SubscribeFormTest.weekly();
		// Each screen holds a different API method, since the call counts add up across the whole
		// test.
		assertEquals(25, count(resumeWhileLoading(SelectListActivity.class, new Intent(), "lists")));
		assertEquals(8, count(resumeWhileLoading(ListEmailClientsActivity.class, weekly, "listClients")));
		assertEquals(7, count(resumeWhileLoading(ListMemberLocationsActivity.class, weekly, "listLocations")));
	}
}
