/*
 * Shows the email clients that a mailing list's subscribers use, split into a Mobile and a Desktop
 * section. onCreate reads the MailingList passed in the intent and installs an empty adapter, and
 * each onResume calls fetchData, which sends a listClients request with the list id while a
 * progress dialog is shown. The success callback parses the mobile and desktop client arrays into
 * new lists and swaps in a SeparatedListAdapter with one EmailClientsAdapter per non-empty
 * section. A failure shows an alert instead, and the back key finishes the screen with a
 * slide-down transition.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.EmailClient;
import com.meltetec.model.MailingList;
import com.meltetec.util.SeparatedListAdapter;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListEmailClientsActivity extends BaseListActivity {
	private MailingList list = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);

		// The launching intent must carry a MailingList under "list", because fetchData sends its
		// id with every request.
		list = (MailingList)getIntent().getExtras().get("list");

		// The adapter starts empty, so no rows are drawn until the first response replaces it.
		setListAdapter(new EmailClientsAdapter(this, R.layout.client_list_item, new ArrayList<EmailClient>()));
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchData();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 

	// private methods
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");

		// Without a stored API key nothing is requested, and the empty list stays as it is.
		if (apiKey != null) {
			// Each request closes its own dialog, also when a resume fetches again before it ends.
			final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);

			ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			params.put("id", list.getListId());

			// New lists for each request keep repeated resumes from appending the same clients twice.
			final List<EmailClient> mobileClients = new ArrayList<EmailClient>();
			final List<EmailClient> desktopClients = new ArrayList<EmailClient>();
			cb.call("listClients", params, new JsonHttpResponseHandler() {
				public void onSuccess(JSONObject response) {
					try {dialog.dismiss();} catch (Exception e) {};

					Log.d("MailChimp", "RESPONSE IS: " + response);
					try {
						// optJSONObject and optJSONArray return null instead of throwing, so a
						// missing mobile or desktop part, or a part without a clients array,
						// leaves that array null and its section out.
						JSONObject mobile = response.optJSONObject("mobile");
						JSONArray mobileArray = null;
						if(mobile != null) {
							mobileArray = mobile.optJSONArray("clients");
						}

						JSONObject desktop = response.optJSONObject("desktop");
						JSONArray desktopArray = null;
						if(desktop != null) {
							desktopArray = desktop.optJSONArray("clients");
						}

						SeparatedListAdapter adapter = new SeparatedListAdapter(ListEmailClientsActivity.this);
						// A section is added only when its array has entries: with 3 mobile and 0
						// desktop clients the adapter holds just a Mobile section of 3 rows.
						if (mobileArray != null && mobileArray.length() > 0) {
							for (int i = 0; i < mobileArray.length(); i++) {
								mobileClients.add(new EmailClient(mobileArray.getJSONObject(i)));
							}

							adapter.addSection("Mobile", new EmailClientsAdapter(ListEmailClientsActivity.this, R.layout.client_list_item, mobileClients));
						}	

						if (desktopArray != null && desktopArray.length() > 0) {
							for (int i = 0; i < desktopArray.length(); i++) {
								desktopClients.add(new EmailClient(desktopArray.getJSONObject(i)));
							}	

							adapter.addSection("Desktop", new EmailClientsAdapter(ListEmailClientsActivity.this, R.layout.client_list_item, desktopClients));
						}		

						// The adapter is swapped in only after both loops finish, so a
						// JSONException in either loop skips to the catch and keeps the previous
						// adapter, with nothing partial shown.
						setListAdapter(adapter);

						if (mobileClients.isEmpty() && desktopClients.isEmpty()) {
							setEmptyMessage("No email clients recorded just yet.");
						}
					} catch (JSONException e) {
						Log.d("MailChimp", e.getMessage());
					}
				}

				//when an error occurred
				public void onFailure(Throwable e) {
					try {dialog.dismiss();} catch (Exception ex) {};

					Util.showAlert(ListEmailClientsActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
				}
			});
		}
	}

	//email clients adapter
	private class EmailClientsAdapter extends ArrayAdapter<EmailClient> {
		private int listItemId;
		private List<EmailClient> clients;

		public EmailClientsAdapter(Context context, int listItemId, List<EmailClient> clients) {
			super(context, listItemId, clients);
			this.clients = clients;
			this.listItemId = listItemId;
		}

		/**
		 * Recycled rows arrive as convertView and are reused, and other rows are inflated from
		 * listItemId; both text views are rewritten every time, so a reused row never keeps the
		 * previous client's name or percentage.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(listItemId, null);
			}

			EmailClient client = clients.get(index);
			TextView clientNameTextView = (TextView)view.findViewById(R.id.email_client);
			clientNameTextView.setText(client.getName());

			TextView countTextView = (TextView)view.findViewById(R.id.percent);
			countTextView.setText(Util.percentFormatter.format(client.getPercentage()));

			return view;
		}
	}

	//nav button listeners
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		// Back is consumed here: the activity finishes, and overridePendingTransition, called
		// right after finish, plays the slide-down exit; every other key goes to the superclass,
		// whose result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_down_out);
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}
}
