/*
 * Lists per-country open counts for the campaign passed in the intent, each row with a flag icon
 * when a matching drawable exists. onCreate sets an empty adapter, and each onResume calls
 * fetchData, which requests campaignGeoOpens through ChimpBot, expects a top-level JSON array,
 * builds a GeoOpen from each element and swaps in a new adapter on the location row layout. Back
 * closes the screen with a push-down animation.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.Campaign;
import com.meltetec.model.GeoOpen;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportGeoOpensActivity extends BaseListActivity {
	/**
	 * An instance field here, set once in onCreate and read by fetchData for the cid.
	 */
	private Campaign campaign = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list);
		
		campaign = (Campaign)this.getIntent().getExtras().get("campaign");
        setListAdapter(new GeoOpensAdapter(this, R.layout.list_item, new ArrayList<GeoOpen>()));
        
        FlurryAgent.logEvent("view_geo_opens");
		
	}
	
	public void onResume() {
		super.onResume();
		this.fetchData();
	}
	
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	 }
	 
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");
		if (apiKey != null) {
			// Each request closes its own dialog, also when a resume fetches again before it ends.
			final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);
			ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			params.put("cid", campaign.getCampaignId());
			// A list of its own for each request so results from earlier resumes aren't repeated.
			final List<GeoOpen> opens = new ArrayList<GeoOpen>();
			cb.call("campaignGeoOpens", params, new JsonHttpResponseHandler() {
				// The JSONArray form of onSuccess is the one overridden, since the reply here is
				// an array rather than an object.
				public void onSuccess(JSONArray response) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// the dialog may already be gone
					}			
					Log.d("MailChimp", "RESPONSE IS: " + response);
					// A JSONException ends the loop; elements read before it are still listed.
					try {
						for (int i = 0; i < response.length(); i++) {
							opens.add(new GeoOpen(response.getJSONObject(i)));
						}
					} catch (JSONException e) {
						Log.d("MailChimp", e.getMessage());
					}
					// Unlike the empty adapter from onCreate, this one uses the location_list_item
					// layout, whose rows hold the icon, location and count views that getView
					// fills.
					setListAdapter(new GeoOpensAdapter(ReportGeoOpensActivity.this, R.layout.location_list_item, opens));
	            }
				
				public void onFailure(Throwable e) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						// the dialog may already be gone
					}
					Util.showAlert(ReportGeoOpensActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
	            }
			});
		}
	}
	/**
	 * Back finishes with the hold and push-down exit animation and reports the key as handled;
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		    overridePendingTransition(R.anim.hold, R.anim.push_down_out);
		    status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}
	
	/**
	 * Holds its own reference to the list so getView reads the same opens the adapter counts.
	 */
	private class GeoOpensAdapter extends ArrayAdapter<GeoOpen> {
        private int listItemId;
        private List<GeoOpen> opens;

        public GeoOpensAdapter(Context context, int listViewResourceId, List<GeoOpen> opens) {
            super(context, listViewResourceId, opens);
            this.opens = opens;
            listItemId = listViewResourceId;
        }

        /**
         * Reuses convertView when given and inflates listItemId otherwise, then sets the flag,
         * country name and formatted open count for that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)ReportGeoOpensActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(listItemId, null);
            }
        	
            GeoOpen open = opens.get(position);
            ImageView iv = (ImageView)view.findViewById(R.id.icon);
            // getIdentifier looks up a drawable by the flag name in this package and returns 0
            // when none exists. The icon is set only on a match, and cleared otherwise.
            int resourceId = ReportGeoOpensActivity.this.getResources().getIdentifier(open.getFlagImageName(), "drawable", "com.meltetec");
            if (resourceId != 0) {
            	iv.setImageResource(resourceId);
            } else {
            	// Clearing matters because a reused row may still show the flag of the country it
            	// held before.
            	iv.setImageDrawable(null);
            }
            TextView textview = null;
            textview = (TextView)view.findViewById(R.id.location);
            textview.setText(open.getFriendlyCountryName());
            textview = (TextView)view.findViewById(R.id.count);
            textview.setText(Util.commaFormatter.format(open.getOpens()));
            
            return view;
        }
    }
}
