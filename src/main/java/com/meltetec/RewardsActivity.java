/*
 * Shows Monkey Rewards figures and referrals from the account details already held in
 * Util.currentAccountDetails; no request is made. onCreate fills three dollar labels from rewards
 * and rewards.credits, copies rewards.referrals into a list and attaches an adapter that shows
 * each referral's name and signup date. Any exception while reading the required fields shows an
 * empty message instead. The back key finishes the screen with a slide-down animation.
 */
package com.meltetec;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.meltetec.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsActivity extends BaseListActivity {
	private List<JSONObject> monkeyReferrals;
	
	/**
	 * Static formatters shared by every instance; only the adapter uses them, to turn stored
	 * timestamps into the locale's short date.
	 */
	private static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * signup_date must match the pattern yyyy-MM-dd HH:mm:ss, or the row's date is cleared.
	 */
	private static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards);
        
        try {
            // getJSONObject throws if a key is missing, and a null currentAccountDetails throws
            // too; the catch at the end handles both.
            JSONObject rewards = Util.currentAccountDetails.getJSONObject("rewards");
            JSONObject credits = rewards.getJSONObject("credits");
            
            TextView tv = (TextView)findViewById(R.id.referrals);
            // The stored string is shown as it is, with "$" put in front and no number formatting.
            tv.setText("$" + rewards.getString("referrals_this_month"));
            
            tv = (TextView)findViewById(R.id.credits_earned);
            tv.setText("$" + credits.getString("this_month"));
            
            tv = (TextView)findViewById(R.id.available_credits);
            tv.setText("$" + credits.getString("remaining"));
    		
            monkeyReferrals = new ArrayList<JSONObject>();
            JSONArray referralsJson = rewards.optJSONArray("referrals");
            if (referralsJson != null) {
                for (int i = 0; i < referralsJson.length(); i++) {
                    // A per-entry catch skips only the bad entry and keeps the rest, unlike the
                    // whole-block catch around the required fields.
                    try {
                        monkeyReferrals.add(referralsJson.getJSONObject(i));
                    } catch (JSONException jse) {
                        Log.d("MailChimp", "Couldn't parse monkey referrals");
                    }
                }
            }
            
            // With no referrals this attaches an empty list and shows no message; the message is
            // set only when an exception occurs.
            setListAdapter(new RewardsAdapter(this, R.layout.rewards_list_item, monkeyReferrals));
        } catch (Exception e) {
        	// Labels set before the failure keep their values; if "credits" is missing, the
        	// failure comes before any label is set.
        	setEmptyMessage("Bummer. There aren't any recent Monkey Reward referrals to show.");
        	Log.d("MailChimp", e.toString());
        }
        
        FlurryAgent.logEvent("view_monkey_rewards");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	overridePendingTransition(R.anim.hold, R.anim.push_down_out);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    private class RewardsAdapter extends ArrayAdapter<JSONObject> {

        private List<JSONObject> monkeyReferrals;
        private int listItemId;

        public RewardsAdapter(Context context, int listItemId, List<JSONObject> monkeyReferrals) {
            super(context, listItemId, monkeyReferrals);
            this.monkeyReferrals = monkeyReferrals;
            this.listItemId = listItemId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(listItemId, null);
            }
            
            JSONObject referral = monkeyReferrals.get(position);
            
            TextView tv = (TextView)v.findViewById(R.id.date_label);
            // When signup_date is missing or unparseable, the label is cleared, so a recycled row
            // does not keep the previous row's date.
            try {
            	Date date = parseDateFormatter.parse(referral.optString("signup_date"));
            	tv.setText(displayDateFormatter.format(date));
            } catch (ParseException pe) {
            	tv.setText("");
            	Log.d("MailChimp", pe.getMessage());
            }
            
            tv = (TextView)v.findViewById(R.id.item_label);
            // optString gives an empty string when "name" is missing, so such a row shows a blank
            // name.
            tv.setText(referral.optString("name"));
            
            return v;
        }
    }
}
