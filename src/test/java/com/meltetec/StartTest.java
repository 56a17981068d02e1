package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.meltetec.api.ApiKeyAuthActivity;
import com.meltetec.util.Util;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void apiKeySignInOpensMainScreen() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		shadowOf(login).clickMenuItem(R.id.use_apikey);
		Intent next = nextStarted(login);
		assertEquals(ApiKeyAuthActivity.class.getName(), next.getComponent().getClassName());

		ApiKeyAuthActivity auth = start(ApiKeyAuthActivity.class, next);
		((EditText) auth.findViewById(R.id.apikey)).setText(ANN_KEY);
		auth.findViewById(R.id.connect_button).performClick();
		waitUntil(auth::isFinishing);
		assertEquals(ANN, Util.getStringPref(Util.ACCOUNTS_CURRENT_USERNAME_PREFS_KEY));
	}

	@Test
	public void wrongKeyShowsRefusal() {
		ApiKeyAuthActivity auth = start(ApiKeyAuthActivity.class, new Intent());
		((EditText) auth.findViewById(R.id.apikey)).setText("nope-us2");
		auth.findViewById(R.id.connect_button).performClick();
		assertTrue(alertMessage().startsWith("Invalid API key"));
		assertEquals(0, Util.getLoggedInAccounts().size());
	}
}
