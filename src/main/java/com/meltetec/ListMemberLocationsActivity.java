/*
 * Lists the countries of a mailing list's subscribers with each country's share, and shows the sum
 * of the listed shares in a header above the rows. onCreate reads the MailingList from the intent,
 * adds the header and installs an empty adapter, and each onResume calls fetchData, which sends a
 * listLocations request while a progress dialog is shown. The success callback keeps only
 * locations with a positive percentage, writes their total into the header and replaces the
 * adapter with one over the kept rows. An options menu opens a help page in BrowserActivity, and
 * the back key finishes with a slide-down transition.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.MailingList;
import com.meltetec.model.MemberLocation;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListMemberLocationsActivity extends BaseListActivity {
	private MailingList list = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);

		// A MailingList under "list" is required, because its id is sent with each request.
		list = (MailingList)getIntent().getExtras().get("list");

		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is added before any adapter is set, which older platform versions require,
		// and it holds the known_percentage view that the success callback fills.
		getListView().addHeaderView(vi.inflate(R.layout.list_locations_header, null));	

		// This first adapter is empty, so its row layout is never drawn; the success callback
		// replaces it with one that uses location_list_item.
		setListAdapter(new MemberLocationsAdapter(this, R.layout.client_list_item, new ArrayList<MemberLocation>()));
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

		if (apiKey != null) {
			// Each request closes its own dialog, also when a resume fetches again before it ends.
			final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);

			ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			params.put("id", list.getListId());

			// Each request fills a list of its own, so each resume starts from an empty list.
			final List<MemberLocation> locations = new ArrayList<MemberLocation>();
			cb.call("listLocations", params, new JsonHttpResponseHandler() {
				public void onSuccess(JSONArray locationArray) {
					try {dialog.dismiss();} catch (Exception e) {};

					Log.d("MailChimp", "RESPONSE IS: " + locationArray);
					try {
						// Locations with a zero or negative percentage are dropped and left out of
						// the total: for 40.5, 0 and 12.25 the list shows two rows, and the header
						// gets 52.75 passed through percentFormatter.
						double totalPercentage = 0.0;
						for (int i = 0; i < locationArray.length(); i++) {
							MemberLocation loc = new MemberLocation(locationArray.getJSONObject(i));
							if(loc.getPercentage() > 0) {
								locations.add(loc);

								totalPercentage += loc.getPercentage();
							}
						}

						TextView knownPercentageTextView = (TextView)findViewById(R.id.known_percentage);
						knownPercentageTextView.setText(Util.percentFormatter.format(totalPercentage));
					} catch (JSONException e) {
						// When an element fails to parse, the header total is not updated, but the
						// locations parsed before it are still shown, because the adapter is set
						// after the try.
						Log.d("MailChimp", e.getMessage());

						setEmptyMessage("Subscriber locations not available yet.");
					}

					//update the views
					setListAdapter(new MemberLocationsAdapter(ListMemberLocationsActivity.this, R.layout.location_list_item, locations));

					// The message is also set when parsing succeeded but every location had a zero
					// percentage.
					if (locations.size() == 0) {
						setEmptyMessage("Subscriber locations not available yet.");
					}
				}

				//when an error occurred
				public void onFailure(Throwable e) {
					try {dialog.dismiss();} catch (Exception ex) {};

					Util.showAlert(ListMemberLocationsActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
				}
			});
		}
	}

	//location adapter
	private class MemberLocationsAdapter extends ArrayAdapter<MemberLocation> {
		private int listItemId;
		private List<MemberLocation> locations;

		public MemberLocationsAdapter(Context context, int listItemId, List<MemberLocation> locations) {
			super(context, listItemId, locations);
			this.locations = locations;
			this.listItemId = listItemId;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(listItemId, null);
			}

			MemberLocation location = locations.get(index);

			//set the country flag icon
			ImageView flagImageView = (ImageView)view.findViewById(R.id.icon);
			// The flag is looked up as a drawable by the name MemberLocation supplies;
			// getIdentifier returns 0 when no drawable has that name, and then no image is set for
			// this row.
			int flagId = getResources().getIdentifier(location.getFlagImageName(), "drawable", "com.meltetec");	
			if(flagId != 0) {
				flagImageView.setImageResource(flagId);
			}

			TextView nameTextView = (TextView)view.findViewById(R.id.location);
			nameTextView.setText(location.getFriendlyCountryName());

			TextView countTextView = (TextView)view.findViewById(R.id.count);
			countTextView.setText(Util.percentFormatter.format(location.getPercentage()));

			return view;
		}
	}

	//options menu setup and handler
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_locations_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.location_data_item:
			// The help page opens as a modal BrowserActivity that reads its URL from a string
			// resource, and it slides up over this screen.
			Intent intent = new Intent().setClass(this.getApplicationContext(), BrowserActivity.class);
			intent.putExtra("url", getString(R.string.locations_kb_url));
			intent.putExtra("modal", true);
			startActivity(intent);
			overridePendingTransition(R.anim.push_up_in, R.anim.hold);
			return true;
		default:
			// Any other item is reported as handled too, so it never reaches the superclass.
			return true;
		}
	}

	//nav button listeners
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		// Back finishes the activity and plays the slide-down exit right after finish; every other
		// key is passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_down_out);
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}
}
