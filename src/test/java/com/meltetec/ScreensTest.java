/*
 * Tests the screens outside the lists and reports: passcode settings, locking and unlocking, the
 * branches of Util.checkForPassword, rewards, the More rows, the in-app browser and the
 * home-screen widget. The passcode tests drive Util's prefs and static unlock flag directly and
 * read which screen was started next. The widget test keeps the widget manager shadow, widget id
 * and one service controller in fields, so that update() can restart the same service after each
 * change of account or server.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {
	// Guards the passcode settings: the code is set in its dialog, which enables the lock switch.
	@Test
	public void passcodeSettingsSetAndEnable() {
		PasscodeSettingsActivity settings = start(PasscodeSettingsActivity.class, new Intent());
		CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference(Util.PASSCODE_ENABLED);
		// The lock switch stays disabled until a code exists.
		assertFalse(lock.isEnabled());
		// Row 0 opens the dialog for entering the code.
		shadowOf(settings.getListView()).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's text field is found by walking its view tree.
		editText(dialog.getWindow().getDecorView()).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The code is awaited, since saving it happens after the click.
		waitUntil(() -> "1234".equals(Util.getStringPref(Util.PASSCODE)));
		assertTrue(lock.isEnabled());
		// Row 1 is the lock switch, now enabled, so the click turns it on.
		shadowOf(settings.getListView()).performItemClick(1);
		assertTrue(Util.getBooleanPref(Util.PASSCODE_ENABLED));
	}

	// Guards the lock: set when the main screen finishes or the app leaves the foreground; screens then ask for the code.
	@Test
	public void passcodeLocksAndUnlocks() {
		Util.setPref(Util.PASSCODE, "1234");
		Util.setPref(Util.PASSCODE_ENABLED, true);
		signIn(ANN, ANN_KEY);
		Util.appUnlocked = true;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Destroying the main screen without finishing it leaves the app unlocked.
		main.pause().stop().destroy();
		assertTrue(Util.appUnlocked);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Destroying it after finish() clears the flag, as the next assertion shows.
		main.get().finish();
		main.pause().stop().destroy();
		assertFalse(Util.appUnlocked);

		Intent browse = new Intent().putExtra("url", "http://www.examplemail.example/");
		// Both screens send the user to the passcode screen while the app is locked.
		assertEquals(EnterPasscodeActivity.class.getName(), nextStarted(start(BrowserActivity.class, browse)).getComponent().getClassName());
		assertEquals(EnterPasscodeActivity.class.getName(), nextStarted(start(MoreActivity.class, new Intent())).getComponent().getClassName());
		EnterPasscodeActivity enter = start(EnterPasscodeActivity.class, new Intent());
		TextView error = enter.findViewById(R.id.error_message);
		assertEquals(View.GONE, error.getVisibility());
		// A wrong code keeps the screen open, so unlock returns false.
		assertFalse(unlock(enter, "0000"));
		assertEquals("Incorrect passcode. Please try again.", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(unlock(enter, "1234"));
		assertTrue(Util.appUnlocked);

		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		// Unlocked, so starting More sends nowhere.
		assertNull(nextStarted(more.get()));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("other.app", "other.app.Home");
		// With another app's screen on top of the task list, the pause and resume below count as
		// the app leaving the foreground.
		shadowOf((ActivityManager) more.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		more.pause().resume();
		assertFalse(Util.appUnlocked);
		assertEquals(EnterPasscodeActivity.class.getName(), nextStarted(more.get()).getComponent().getClassName());
	}

	// Guards the passcode check: no lock screen when disabled, without a code, or already unlocked.
	@Test
	public void passcodeCheckBranches() {
		Activity screen = start(LoginActivity.class, new Intent());
		// Each row is {code, enabled, unlocked}: lock disabled, enabled but with an empty code,
		// and enabled but already unlocked. In the first two the flag starts false, so
		// checkForPassword must set it to true itself.
		String[][] cases = { { "1234", "false", "false" }, { "", "true", "false" }, { "1234", "true", "true" } };
		for (String[] c : cases) {
			Util.setPref(Util.PASSCODE, c[0]);
			Util.setPref(Util.PASSCODE_ENABLED, Boolean.parseBoolean(c[1]));
			Util.appUnlocked = Boolean.parseBoolean(c[2]);
			Util.checkForPassword(screen);
			assertNull(nextStarted(screen));
			assertTrue(Util.appUnlocked);
		}
	}

	// Guards rewards: figures and referrals from the details fetched at start; a notice when there are none.
	@Test
	public void rewardsShowAccountDetails() {
		RewardsActivity rewards = start(RewardsActivity.class, new Intent());
		assertTrue(((TextView) rewards.getListView().getEmptyView()).getText().toString().startsWith("Bummer."));

		signIn(ANN, ANN_KEY);
		// Running the application's onCreate again fetches the details for the account just signed
		// in.
		RuntimeEnvironment.getApplication().onCreate();
		waitUntil(() -> Util.currentAccountDetails != null);
		rewards = start(RewardsActivity.class, new Intent());
		assertEquals("$60", text(rewards, R.id.referrals));
		assertEquals("$60", text(rewards, R.id.credits_earned));
		assertEquals("$150", text(rewards, R.id.available_credits));
		ListView list = rewards.getListView();
		// Two referral rows; row 1 is the second.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Harbor Books", ((TextView) row.findViewById(R.id.item_label)).getText());
		assertEquals("6/18/24", ((TextView) row.findViewById(R.id.date_label)).getText());
	}

	// Guards More: privacy and newsletter rows open the browser on their pages; email support offers a send chooser.
	@Test
	public void moreRowsOpenPagesAndMail() {
		MoreActivity more = start(MoreActivity.class, new Intent());
		// Indexed by row. The loop visits rows 0 and 2 only, so the entry for row 1 is never read.
		int[] urls = { R.string.privacy_url, 0, R.string.newsletter_url };
		for (int i = 0; i < 3; i += 2) {
			shadowOf(more.getListView()).performItemClick(i);
			Intent next = nextStarted(more);
			assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(more.getString(urls[i]), next.getStringExtra("url"));
		}
		shadowOf(more.getListView()).performItemClick(1);
		Intent chooser = nextStarted(more);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@examplemail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	// Guards the browser: loads the given page, follows links in place, back walks the history and then closes; a failed load shows a toast.
	@Test
	public void browserLoadsAndGoesBack() {
		String first = "http://www.examplemail.example/a", second = "http://www.examplemail.example/b";
		BrowserActivity browser = start(BrowserActivity.class, new Intent().putExtra("url", first));
		WebView web = browser.findViewById(R.id.web_view);
		assertEquals(first, shadowOf(web).getLastLoadedUrl());
		assertEquals(first, browser.getTitle());
		// True means the app loads the link itself in the same view instead of leaving it to the
		// system.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
		assertEquals(second, shadowOf(web).getLastLoadedUrl());
		// Two history entries let the first back press go back instead of closing the screen.
		shadowOf(web).pushEntryToHistory(first);
		shadowOf(web).pushEntryToHistory(second);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(first, web.getOriginalUrl());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(browser.isFinishing());
		// The error still shows a toast, even though the screen is already finishing.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", second);
		assertEquals("Trouble loading URL: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}

	// Guards the widget: newest sent campaign with opens, unopened, clicks; the messages for no campaigns, no network, no account.
	// One running service updates the same widget view each time, and each state shows only its own text.
	@Test
	public void widgetShowsNewestCampaign() {
		widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Creating the widget starts its update service, as the next line checks.
		widgetId = widgets.createWidget(ReportWidget.class, R.layout.widget_layout);
		assertEquals(ReportWidget.UpdateService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Only created once; every update() runs startCommand on this same instance.
		service = Robolectric.buildService(ReportWidget.UpdateService.class).create();

		signIn(ANN, ANN_KEY);
		update("June Newsletter 8 Opens 1 Unopened 3 Clicks ");
		// This account has sent no campaigns.
		signIn("carolwu", "1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d-us5");
		update("No campaigns ");
		server.stop();
		update("Network trouble ");
		// With no account stored, the widget asks the user to log in.
		Util.clearCurrentAccount();
		update("Please log in ");
	}

	ShadowAppWidgetManager widgets;
	int widgetId;
	ServiceController<ReportWidget.UpdateService> service;

	/** Starts the widget's update service again and waits until the widget shows just the given texts. */
	void update(String expected) {
		service.startCommand(0, 1);
		// The whole visible text must match, so text left over from an earlier state would fail
		// the wait.
		waitUntil(() -> expected.equals(shown(widgets.getViewFor(widgetId))));
	}

	/** The texts of the visible text views, in layout order, each followed by a space. */
	static String shown(View view) {
		// A hidden or gone view adds nothing, and neither do its children, so only the visible
		// texts are joined, each followed by a space.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts += shown(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	static boolean unlock(EnterPasscodeActivity enter, String code) {
		((EditText) enter.findViewById(R.id.passcode)).setText(code);
		enter.findViewById(R.id.unlock_button).performClick();
		// A finishing screen means the code was accepted.
		return enter.isFinishing();
	}

	static EditText editText(View view) {
		// Depth-first search; the first EditText found wins, and null means there is none.
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
