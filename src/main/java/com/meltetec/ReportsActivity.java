/*
 * Lists up to 25 sent campaigns from MailChimp's campaigns call. onResume fetches when nothing is
 * loaded yet or the static shouldReloadData flag is set, and otherwise reattaches the list it
 * already holds. fetchData installs an empty list at once, shows a progress dialog, and on success
 * fills that same list and installs it again. On failure the list is dropped, so the next resume
 * fetches again. Tapping a row opens ReportDetailActivity with that Campaign as the "campaign"
 * extra.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.Campaign;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsActivity extends BaseListActivity {
	private List<Campaign> campaigns = null;
	/**
	 * Read only in onResume, and nothing here resets it, so while it is true every resume fetches
	 * again.
	 */
	public static boolean shouldReloadData = false;
	/**
	 * Kept as a field so the request callbacks can dismiss the dialog that fetchData showed.
	 */
	private ProgressDialog dialog = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // campaigns is null on the first resume and after a failed fetch, so both cases fetch.
        if (campaigns == null || shouldReloadData) {
        	fetchData();
        } else {
        	setListAdapter(new ReportAdapter(this, R.layout.reports_list_item, campaigns));
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    private void fetchData() {
    	String apiKey = Util.getStringPref("current_api_key_key");
        // With no stored key, campaigns keeps its old value, or stays null and is checked again on
        // the next resume.
        if (apiKey != null) {
        	// The list and adapter are replaced before the request, so while it is pending the
        	// screen is empty and row taps index this new list.
        	campaigns = new ArrayList<Campaign>();
        	setListAdapter(new ReportAdapter(this, R.layout.reports_list_item, campaigns));
        	
        	dialog = ProgressDialog.show(this, "", "Loading", true);
        	
            ChimpBot cb = new ChimpBot(apiKey);
            RequestParams params = new RequestParams();
            // Up to 25 campaigns of the listed types that have the "sent" status.
            params.put("limit", "25");
            params.put("filters[exact]", "false");
            params.put("filters[type]", "regular,plaintext,absplit,rss,auto");
            params.put("filters[status]", "sent");
            
            cb.call("campaigns", params, new JsonHttpResponseHandler() {
            	public void onSuccess(JSONObject response) {
            		try { dialog.dismiss(); } catch (Exception ex) {  }
            		
                    Log.d("MailChimp", "RESPONSE IS: " + response);
                    // An "error" object skips the parsing and leaves campaigns empty, which leads
                    // to the empty message below.
                    JSONObject error = response.optJSONObject("error");
                    if (error == null) {
                        JSONArray campaignsJson = response.optJSONArray("data");
                        if (campaignsJson != null) {
                            for (int i = 0; i < campaignsJson.length(); i++) {
                                JSONObject newCampaignJson = campaignsJson.optJSONObject(i);
                                Campaign newCampaign = new Campaign(newCampaignJson);
                                campaigns.add(newCampaign);
                            }
                        }
                        // The list already belongs to the adapter set in fetchData; installing a
                        // new adapter makes the added rows appear.
                        setListAdapter(new ReportAdapter(ReportsActivity.this, R.layout.reports_list_item, campaigns));
                    }
                    // Outside the error check, so an error response, a missing "data" array and an
                    // empty one all show the message.
                    if (campaigns.size() == 0) {
                    	setEmptyMessage("Looks like you haven't sent any campaigns.");
                    }
                }
            	
            	public void onFailure(Throwable e) {
            		try { dialog.dismiss(); } catch (Exception ex) {  }
            		// Nulling the list makes the next onResume fetch again; the adapter set in
            		// fetchData still holds the old, empty list.
            		campaigns = null;
            		Util.showAlert(ReportsActivity.this, "Network Trouble", 
            				"Unable to reach MailChimp right now.");
            	}
            });
        }
    }
    
    private class ReportAdapter extends ArrayAdapter<Campaign> {

        private List<Campaign> campaigns;
        private int listItemId;

        public ReportAdapter(Context context, int listItemId, List<Campaign> campaigns) {
            super(context, listItemId, campaigns);
            this.campaigns = campaigns;
            this.listItemId = listItemId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(listItemId, null);
            }
            
            Campaign campaign = campaigns.get(position);
            TextView tv = (TextView)v.findViewById(R.id.title);
            tv.setText(campaign.getTitle());
            
            tv = (TextView)v.findViewById(R.id.subtitle);
            // The send count goes through Util.commaFormatter before it is placed into the
            // sentence.
            tv.setText(String.format("Sent on %s to %s recipients.",
            		campaign.getFriendlySendDate(),
            		Util.commaFormatter.format(campaign.getSent()))
            );
            
            return v;

        }
    }
    
    @Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
    	super.onListItemClick(list, view, position, id);
    	
    	Intent intent = new Intent().setClass(this, ReportDetailActivity.class);
    	// The Campaign is passed as an extra, so it must be Serializable or Parcelable for
    	// putExtra to take it.
    	intent.putExtra("campaign", this.campaigns.get(position));
        this.startActivity(intent);
        // Slide-left transition for moving forward to the detail screen.
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	}
}
