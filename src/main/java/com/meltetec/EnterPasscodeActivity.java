/*
 * Locks the app behind a passcode until the user types the one stored in preferences. A match
 * hides the keyboard, sets the shared Util.appUnlocked flag and closes this screen with a
 * slide-down animation. A mismatch reveals an error line and keeps the screen open.
 */
package com.meltetec;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.util.Util;

public class EnterPasscodeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.passcode_entry);
        
        View unlockButton = findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText passwordEditText = (EditText) findViewById(R.id.passcode);
				String enteredPasscode = passwordEditText.getText().toString();
				String storedAppPasscode = Util.getStringPref("passcode_preference");
				// An exact, case-sensitive comparison of the stored preference against the typed
				// text, called on the stored value.
				if (storedAppPasscode.equals(enteredPasscode)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
					Util.appUnlocked = true;
					EnterPasscodeActivity.this.finish();
					EnterPasscodeActivity.this.overridePendingTransition(R.anim.hold, R.anim.push_down_out);
				} else {
					TextView errorMessageTextView = (TextView) findViewById(R.id.error_message);
					errorMessageTextView.setText("Incorrect passcode. Please try again.");
					errorMessageTextView.setVisibility(View.VISIBLE);
				} 
			}
		});
    }
    
    @Override
    public void onBackPressed() {
    	// Sends the whole task to the background instead of finishing, so Back cannot reveal the
    	// locked screens underneath.
    	moveTaskToBack(true);
	}
}
