/*
 * A settings-screen passcode editor whose dialog is built in code: a masked passcode field on a
 * phone-style keypad, with a checkbox that shows or hides the digits. onCreateDialogView creates
 * the field, onBindDialogView fills it from the value stored under the preference key, and
 * onDialogClosed writes it back after a positive close. These callbacks share passcodeField, so
 * the view must exist before bind and close read it. Dependent preferences are disabled while no
 * passcode is stored.
 */
package com.meltetec.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodePreference extends DialogPreference {

	private EditText passcodeField;

	public PasscodePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PasscodePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Persistence must stay on, because onDialogClosed returns without saving when
		// isPersistent() is false.
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		super.onCreateDialogView();

		// Create an xml-less layout
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);

		passcodeField = new EditText(layout.getContext());
		// TYPE_CLASS_PHONE brings up a phone-style keypad rather than a full keyboard.
		passcodeField.setInputType(InputType.TYPE_CLASS_PHONE);
		passcodeField.setTransformationMethod(new PasswordTransformationMethod());

		final CheckBox checkBox = new CheckBox(layout.getContext());
		checkBox.setText("Show Passcode");
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked removes the transformation, so the digits show in plain text. Unchecked
				// restores masking with a fresh PasswordTransformationMethod.
				if (checkBox.isChecked()) {
					passcodeField.setTransformationMethod(null);
				} else {
					passcodeField.setTransformationMethod(new PasswordTransformationMethod());
				}
				
			}
		});

		layout.addView(passcodeField);
		layout.addView(checkBox);

		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		SharedPreferences prefs = getSharedPreferences();

		// The null default leaves the field empty when nothing has been saved yet.
		String existingPasscodeValue = prefs.getString (getKey(), null);
		passcodeField.setText(existingPasscodeValue);
	}
	
	@Override
	public boolean shouldDisableDependents() {
		SharedPreferences prefs = getSharedPreferences();

		String existingPasscodeValue = prefs.getString (getKey(), null);
		// The stored value is read, not the field, so an absent or empty passcode disables
		// dependents on top of the base rule.
		return TextUtils.isEmpty(existingPasscodeValue) || super.shouldDisableDependents();
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		Editable result = passcodeField.getText();

		// Return if change was cancelled
		if (!positiveResult || !isPersistent()) {
			return;
		}

		// Empty input is stored as null, not as an empty string. Persisting comes before the
		// dependency notice because shouldDisableDependents reads the stored value.
		String passcode = null;
		if (TextUtils.isEmpty(result.toString())) {
			// They intended to clear the passcode
		} else {
			passcode = result.toString();
		}

		// Persist current value if needed
		persistString(passcode);

		// Notify dependent preferences about changes
		notifyDependencyChange(shouldDisableDependents());

		// Notify preference listener about the changes
		callChangeListener(passcode);
	}
}
