/*
 * Tests the account list screen and the account store: switching by tap, logging out by long
 * press, the add menu, and how Util sorts, deduplicates and deletes stored accounts. Wherever the
 * current account changes, the tests wait for Util.currentAccountDetails before checking screens
 * that show those details.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.api.ApiKeyAuthActivity;
import com.meltetec.api.OAuthActivity;
import com.meltetec.util.Util;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTest {
	// Guards the list: checkmark on the current account only; a tap makes the tapped one current, closes, and Rewards shows its figures.
	@Test
	public void tapSwitchesAccount() {
		signIn(BOB, BOB_KEY);
		// ANN signs in last, so ANN becomes current and also sorts first, which the row 0 checks
		// rely on.
		signIn(ANN, ANN_KEY);
		AccountsActivity accounts = start(AccountsActivity.class, new Intent());
		ListView list = accounts.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(ANN, ((TextView) row.findViewById(R.id.account_label)).getText());
		assertEquals(View.VISIBLE, row.findViewById(R.id.checkmark).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.checkmark).getVisibility());

		// Row 1 belongs to BOB, the earlier sign-in, so the tap switches the current account.
		shadowOf(list).performItemClick(1);
		assertTrue(accounts.isFinishing());
		assertEquals(BOB, current()[0]);
		assertEquals(BOB_KEY, current()[1]);
		waitUntil(() -> Util.currentAccountDetails != null);
		// The credits come from the newly current account's details, loaded after the switch.
		assertEquals("$30", text(start(RewardsActivity.class, new Intent()), R.id.available_credits));
	}

	// Guards log out by long press: another account takes over; the last one closes the main screen and opens login.
	@Test
	public void longPressLogsOut() {
		signIn(ANN, ANN_KEY);
		// BOB signs in last and is current; in sorted order ANN is row 0 and BOB row 1.
		signIn(BOB, BOB_KEY);
		MainActivity main = start(MainActivity.class, new Intent());
		shadowOf((Activity) main).clickMenuItem(R.id.accounts_item);
		Intent request = nextStarted(main);
		AccountsActivity accounts = start(AccountsActivity.class, request);

		// Removing the current account while another remains keeps the screen open and makes the
		// remaining one current.
		logOut(accounts, 1);
		assertFalse(accounts.isFinishing());
		assertEquals(ANN_KEY, current()[1]);
		waitUntil(() -> Util.currentAccountDetails != null);
		assertEquals(ANN, Util.currentAccountDetails.optString("username"));
		assertEquals(1, accounts.getListView().getAdapter().getCount());

		logOut(accounts, 0);
		assertTrue(accounts.isFinishing());
		assertNull(current()[0]);
		assertEquals(View.GONE, accounts.findViewById(R.id.hint).getVisibility());
		Intent login = nextStarted(accounts);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
		// Hands MainActivity the result that AccountsActivity set, which is what makes it finish.
		shadowOf((Activity) main).receiveResult(request, shadowOf(accounts).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	// Guards Accounts > add: the first choice opens OAuth sign-in with the client extras, the second the API key screen.
	@Test
	public void addMenuOpensSignIns() {
		AccountsActivity accounts = start(AccountsActivity.class, new Intent());
		Class<?>[] screens = { OAuthActivity.class, ApiKeyAuthActivity.class };
		for (int i = 0; i < 2; i++) {
			shadowOf(accounts).clickMenuItem(R.id.add_account);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			Intent next = nextStarted(accounts);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// For i = 1 this asserts that the API key screen does not get both client extras.
			assertEquals(i == 0, next.hasExtra("client_id") && next.hasExtra("client_secret"));
		}
	}

	// Guards the account store: duplicates ignored case-blind, list sorted case-blind, current account handed on when deleted.
	@Test
	public void accountStoreRules() {
		signIn(BOB, BOB_KEY);
		signIn("Carolwu", "c-us5");
		signIn(ANN, ANN_KEY);
		// BOBSHOP is a case-blind duplicate of BOB's entry, so it is dropped: index 1 keeps
		// BOB_KEY and ANN stays current.
		signIn("BOBSHOP", "other-us1");
		assertEquals("[annlee, bobshop, Carolwu]", usernames());
		assertEquals(BOB_KEY, Util.getLoggedInAccounts().get(1).optString(Util.API_KEY_PREFS_KEY));
		assertEquals(ANN, current()[0]);

		Util.setCurrentAccount("Carolwu", "c-us5");
		// Deleting the current account by another case of its name still removes it and hands
		// current on to ANN's key.
		Util.deleteAccount("CAROLWU");
		assertEquals("[annlee, bobshop]", usernames());
		assertEquals(ANN_KEY, current()[1]);
		waitUntil(() -> Util.currentAccountDetails != null);
		Util.deleteAccount(BOB);
		assertEquals(ANN, current()[0]);
		Util.deleteAccount(ANN);
		assertEquals("[]", usernames());
		assertNull(current()[0]);
		assertNull(current()[1]);
	}

	static void logOut(AccountsActivity accounts, int position) {
		ListView list = accounts.getListView();
		// Calls the listener directly, with a null view and the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm button posted to the main looper before the caller's
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String[] current() {
		// Username first, API key second; both are null when no account is current.
		return new String[] { Util.getStringPref(Util.ACCOUNTS_CURRENT_USERNAME_PREFS_KEY), Util.getStringPref(Util.ACCOUNTS_CURRENT_API_KEY_PREFS_KEY) };
	}

	static String usernames() {
		return Util.getLoggedInAccounts().stream().map(a -> a.optString(Util.USERNAME_PREFS_KEY)).collect(Collectors.toList()).toString();
	}
}
