/*
 * Lists the logged-in accounts that Util keeps. A tap switches to an account, a long press logs it
 * out after a confirmation, and the options menu adds one through OAuth or API-key sign-in.
 * refresh() reloads loggedInAccounts on create, on resume and after a logout. The adapter and
 * every click handler index into that list by list position, so it must match what the list view
 * shows. Logging out the last account closes this screen and opens LoginActivity.
 */
package com.meltetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.meltetec.api.ApiKeyAuthActivity;
import com.meltetec.api.OAuthActivity;
import com.meltetec.util.Util;

import java.util.List;

import org.json.JSONObject;

public class AccountsActivity extends BaseListActivity {

	/**
	 * Snapshot of Util.getLoggedInAccounts(), reread by refresh(); each JSONObject is read through
	 * its "username_key" and "api_key_key" entries, and list positions map one to one onto its
	 * indexes.
	 */
	List<JSONObject> loggedInAccounts = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_list);

		refresh();

		getListView().setLongClickable(true);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this);
				builder.setTitle(R.string.log_out)
					.setMessage(R.string.log_out_question)
					.setCancelable(true)
					.setNegativeButton(R.string.log_out_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {						
							 dialog.cancel();
						} 
					})
					.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {						
							// The position was captured when the long press happened, and
							// refresh() replaces the list right after the delete, so the size
							// check below sees the list without the removed account.
							Util.deleteAccount(loggedInAccounts.get(position).optString("username_key"));
							refresh();
							dialog.dismiss();						
							
							// Once the last account is gone there is nothing left to pick, so the
							// user is sent to sign in again.
							if(loggedInAccounts.size() == 0) {
								showLoginView();
							}
						} 
					});
				 
				AlertDialog loginAlert = builder.create();
				loginAlert.show();
				
				return true;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		refresh();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		FlurryAgent.logEvent("switched_account");

		JSONObject account = loggedInAccounts.get(position);
		// Both the username and the API key are needed to switch accounts; the new current
		// account's details are fetched.
		Util.setCurrentAccount(account.optString("username_key"), account.optString("api_key_key"));
		Util.getAccountInfo(account.optString("api_key_key"));
		refresh();
		finish();
		// The list slides down while the screen beneath holds still; onKeyDown closes with the
		// same pair, so choosing an account and pressing back look alike.
		overridePendingTransition(R.anim.hold, R.anim.push_down_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A tapped item is identified by comparing its text against usernameStr, so these two
		// resource strings must differ or both choices would start OAuth.
		final String usernameStr = getResources().getString(R.string.username_and_password_account);
		String apikeyStr = getResources().getString(R.string.api_key_account);

		final String[] items = { usernameStr, apikeyStr };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_account);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(items[item].equals(usernameStr)) {
					FlurryAgent.logEvent("add_account_with_oauth");
					dialog.dismiss();
					Intent myIntent = new Intent().setClass(AccountsActivity.this, OAuthActivity.class);
					myIntent.putExtra("client_id", "YOUR_CLIENT_ID");
					myIntent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
					AccountsActivity.this.startActivity(myIntent);
				} else {
					FlurryAgent.logEvent("add_account_with_apikey");
					dialog.dismiss();
					Intent myIntent = new Intent(AccountsActivity.this, ApiKeyAuthActivity.class);
					AccountsActivity.this.startActivity(myIntent);
				}						
			}
		});

		AlertDialog loginAlert = builder.create();
		loginAlert.show();

		// The chosen MenuItem is never checked, so any item in accounts_menu opens the same
		// add-account dialog and is reported as handled.
		return true;
	}

	public void showLoginView() {
		// Set before finish() so the caller receives RESULT_FIRST_USER.
		setResult(RESULT_FIRST_USER);
		finish();

		Intent myIntent = new Intent().setClass(this, LoginActivity.class);
		// CLEAR_TOP closes any activities above an existing LoginActivity in the task and brings
		// that instance forward instead of stacking a new one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}


	/**
	 * A new adapter is built on every call rather than notifying the old one, so the view always
	 * reflects the freshly read list.
	 */
	public void refresh() {

		loggedInAccounts = Util.getLoggedInAccounts();
		setListAdapter(new AccountAdapter(this, R.layout.account_list_item, loggedInAccounts));

		View hintView = findViewById(R.id.hint);
		if(loggedInAccounts.size() == 0) {
			hintView.setVisibility(View.GONE);
		} else {
			hintView.setVisibility(View.VISIBLE);
		}


	}


	/**
	 * Shows each account's username and marks the row whose username matches the stored current
	 * username with a checkmark.
	 */
	private class AccountAdapter extends ArrayAdapter<JSONObject> {

		private List<JSONObject> accounts;
		private int listItemId;

		public AccountAdapter(Context context, int layoutId, List<JSONObject> accounts) {
			super(context, layoutId, accounts);

			this.accounts = accounts;
			this.listItemId = layoutId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// The list hands back recycled rows in convertView; a new row is inflated only when
			// there is none to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(listItemId, null);
			}

			String username = accounts.get(position).optString("username_key");
			String currentUsername = Util.getStringPref("current_username_key");

			TextView nameTextView = (TextView) v.findViewById(R.id.account_label);
			nameTextView.setText(username);

			ImageView checkmark = (ImageView) v.findViewById(R.id.checkmark);

			// The comparison ignores case, so a stored "bob" ticks the row labelled "Bob".
			if(currentUsername.equalsIgnoreCase(username)) 
				checkmark.setVisibility(View.VISIBLE);
			else
				checkmark.setVisibility(View.GONE);



			return v;
		}

	}

	
	/**
	 * Back closes with the same slide-down animation used after switching accounts; every other
	 * key gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    boolean bolReturn;
	    
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
			overridePendingTransition(R.anim.hold, R.anim.push_down_out);
	    	bolReturn = true;
	    }
	    else {
	    	bolReturn = super.onKeyDown(keyCode, event);
	    }
	    
	    return(bolReturn);
	}



}
