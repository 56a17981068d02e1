package com.meltetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meltetec.stubs.StubServer;
import com.meltetec.util.Util;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh API replacement on this machine, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ANN = "annlee", ANN_KEY = "3f1c9a7e2b8d4c6f0a1e5b7d9c2f4a6e-us2";
	static final String BOB = "bobshop", BOB_KEY = "8d2e4b6a0c1f3e5d7b9a2c4e6f8a0b1c-us9";

	StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		Util.appUnlocked = false;
		Util.currentAccountDetails = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void signIn(String username, String apiKey) {
		Util.storeNewAccount(username, apiKey);
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the newest alert, once one shows; a screen's progress dialog is none. */
	static String alertMessage() {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
