/*
 * Lists the tweets that MailChimp's campaignEepUrlStats call reports for one campaign. The
 * campaign arrives as the "campaign" intent extra and is read once in onCreate. Each onResume runs
 * fetchData, which, if an API key is stored, shows a progress dialog, calls the API with the
 * campaign's id and turns twitter.statuses from the response into EepUrlTweet rows. On success the
 * list adapter is replaced with the new rows or an empty message is shown, and on failure an alert
 * is shown. The back key finishes the screen with a slide-down animation.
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
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.Campaign;
import com.meltetec.model.EepUrlTweet;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTweetActivity extends BaseListActivity {
	private Campaign campaign = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
        
        // The extra must be present and must be a Campaign, or the cast fails; fetchData reads
        // this field, and onCreate always runs before onResume.
        campaign = (Campaign)getIntent().getExtras().get("campaign");
        
        // An empty adapter keeps the list blank until the first response replaces it.
        setListAdapter(new TweetsAdapter(this, R.layout.tweet_list_item, new ArrayList<EepUrlTweet>()));
        
        FlurryAgent.logEvent("view_tweets");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Fetches on every resume, so returning to this screen reloads the tweets.
        fetchData();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {}
    
    private void fetchData() {
    	// With no stored key nothing is requested and no dialog is shown, so the list keeps
    	// whatever it showed before.
    	String apiKey = Util.getStringPref("current_api_key_key");
        if (apiKey != null) {
        	// Each request closes its own dialog, also when a resume fetches again before it ends.
        	final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);
        	
            ChimpBot cb = new ChimpBot(apiKey);
            RequestParams params = new RequestParams();
            
            params.put("cid", campaign.getCampaignId());
            
            // A fresh list for each request keeps repeated resumes from appending duplicate tweets.
            final List<EepUrlTweet> tweets = new ArrayList<EepUrlTweet>();
            
            cb.call("campaignEepUrlStats", params, new JsonHttpResponseHandler() {
            	public void onSuccess(JSONObject response) {
            		// Any exception from dismissing is ignored, so the response is still
            		// processed.
            		try { dialog.dismiss(); } catch (Exception ex) {  }
            		
                    Log.d("MailChimp", "RESPONSE IS: " + response);
                    try {
                    	JSONObject twitterJson = response.optJSONObject("twitter");
                        if (twitterJson != null) {
                            JSONArray statuses = twitterJson.optJSONArray("statuses");
                            if (statuses != null) {
                                for (int i = 0; i < statuses.length(); i++) {
                                	// getJSONObject throws on an entry that is not an object; the
                                	// catch below then ends the loop, so tweets parsed before that
                                	// entry are kept and shown. For example, if entry 2 of 5 is
                                	// bad, only entries 0 and 1 are listed.
                                	tweets.add(new EepUrlTweet(statuses.getJSONObject(i)));
                                }
                            }
                        }
                    } catch(Exception e){
                    	Log.d("MailChimp", e.toString());
                    }
                    
                    setListAdapter(new TweetsAdapter(ReportTweetActivity.this, R.layout.tweet_list_item, tweets));
                    // Also reached when the response has no twitter object or no statuses array,
                    // since the list then stays empty.
                    if (tweets.size() == 0) {
                    	setEmptyMessage("Bummer. We can't find any Tweets for this campaign.");
                    }
                }
            	
            	// On failure the adapter is left as it was, showing the previous rows or the empty
            	// list from onCreate.
            	public void onFailure(Throwable e) {
            		try { dialog.dismiss(); } catch (Exception ex) {  }
            		Util.showAlert(ReportTweetActivity.this, "Network Trouble", 
            				"Unable to reach MailChimp right now.");
            	}
            });
        }
    }
    
    private class TweetsAdapter extends ArrayAdapter<EepUrlTweet> {

        private List<EepUrlTweet> tweets;
        private int listItemId;

        public TweetsAdapter(Context context, int listItemId, List<EepUrlTweet> tweets) {
            super(context, listItemId, tweets);
            this.tweets = tweets;
            this.listItemId = listItemId;
        }

        /**
         * Reuses the recycled row when given one and inflates a new one only otherwise; both text
         * views are set every time, so a reused row shows no stale text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(listItemId, null);
            }
            
            EepUrlTweet tweet = tweets.get(position);
            TextView tv = (TextView)v.findViewById(R.id.handle);
            // A screen name S and friendly date D produce the handle text "S (D)".
            tv.setText(String.format("%s (%s)", tweet.getScreenName(), tweet.getFriendlyDate()));
            
            tv = (TextView)v.findViewById(R.id.tweet);
            tv.setText(tweet.getStatus());
            
            return v;

        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The back key is consumed here (true is returned) so the custom exit animation plays;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	overridePendingTransition(R.anim.hold, R.anim.push_down_out);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
