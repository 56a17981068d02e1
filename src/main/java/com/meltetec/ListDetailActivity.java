/*
 * Shows one mailing list's detail: member counts, rates, a growth chart, and buttons into members,
 * email clients and locations. The list arrives as an intent extra. onResume either redraws it
 * from kept data or calls fetchData. fetchData starts two independent requests with one shared
 * loading dialog. "lists" refreshes the list fields and then calls updateUI. "listGrowthHistory"
 * builds a Google Chart image URL from up to twelve monthly totals and loads it into the chart
 * view. onSaveInstanceState writes the list and a keep flag back onto the activity's own intent,
 * so a recreated instance skips the detail request.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.api.RemoteImageLoader;
import com.meltetec.model.MailingList;
import com.meltetec.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys. LIST carries the MailingList, and KEEP_EXISTING_DATA marks that the list
     * in the intent is already filled in.
     */
    public static final String LIST = "list";
    public static final String KEEP_EXISTING_DATA = "keep_existing_data";
    
	/**
	 * Caps how many of the newest history entries are charted.
	 */
	private static final int MAX_MONTHS_IN_GRAPH = 12;
	/**
	 * Month strings from the history are parsed in year-month form and shown as two-digit
	 * month/two-digit year on the chart axis.
	 */
	private static SimpleDateFormat displayDateFormatter = new SimpleDateFormat("MM/yy");
	private static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM");
	
	/**
	 * Static, so it is shared by every instance of this activity. The response handlers and
	 * updateUI all read and write this one object.
	 */
	private static MailingList list = null;
	private ProgressDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_detail);
        
        // Replaces any earlier value, so the intent's list becomes the one every later request and
        // redraw uses.
        list = (MailingList) getIntent().getExtras().get(LIST);
        
        setTitle(list.getName());
        
        View recentSubscribersButton = findViewById(R.id.recent_button);
        recentSubscribersButton.setOnClickListener(this);
        View membersButton = findViewById(R.id.members_button);
        membersButton.setOnClickListener(this);
        View emailClientsButton = findViewById(R.id.clients_button);
        emailClientsButton.setOnClickListener(this);
        View locationsButton = findViewById(R.id.locations_button);
        locationsButton.setOnClickListener(this);
        
        FlurryAgent.logEvent("view_list_detail");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// onSaveInstanceState sets this flag, so after recreation the kept list is redrawn without
    	// a new request for it. The chart image is not kept, so the growth history is fetched again.
    	if (getIntent().getExtras().getBoolean(KEEP_EXISTING_DATA)) {
			updateUI();
			fetchListHistory(Util.getStringPref("current_api_key_key"));
		} else {
			fetchData();
		}
    }
    
    /**
     * Every button starts an activity carrying the current list. The switch only decides which one
     * and which extra flags to add.
     */
    public void onClick(View v) {
    	Intent intent = new Intent();
    	intent.putExtra(LIST, list);
    	
    	switch(v.getId()) {
    	// With no break, the recent button adds its flag and falls through to the members case, so
    	// it opens ListMembersActivity with both flags set.
    	case R.id.recent_button:
    		intent.putExtra("only_load_recent_subs", true);
    	case R.id.members_button:
    		intent.putExtra("force_reload_data", true);
    		intent.setClass(getApplicationContext(), ListMembersActivity.class);
    		FlurryAgent.logEvent("view_list_members");
    		break;
    	case R.id.clients_button:
    		FlurryAgent.logEvent("view_list_clients");
    		intent.setClass(getApplicationContext(), ListEmailClientsActivity.class);
    		break;
    	case R.id.locations_button:
    		FlurryAgent.logEvent("view_list_locations");
    		intent.setClass(getApplicationContext(), ListMemberLocationsActivity.class);
    		break;
    	}
    	
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_up_in, R.anim.hold);
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Putting the list and flag on the activity's own intent, instead of only into outState,
    	// lets a recreated instance read them back through getIntent in onCreate and onResume.
    	getIntent().putExtra(LIST, list);
    	getIntent().putExtra(KEEP_EXISTING_DATA, true);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.list_detail_menu, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        ClipboardManager clipboard;
        // Returns true for every item, including ones neither case handles.
        switch (item.getItemId()) {
        case R.id.subscribe_item:
        	FlurryAgent.logEvent("subscribe_from_list_detail");
        	intent = new Intent().setClass(this, SubscribeFormNoListActivity.class);
        	intent.putExtra(LIST, list);
            startActivity(intent);
            break;
        case R.id.epp_url_item:
        	FlurryAgent.logEvent("copy_eep_url");
        	clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(list.getEepUrl());
            break;
        }
        return true;
    }
    
    private void fetchData() {
    	String apiKey = Util.getStringPref("current_api_key_key");
    	if(apiKey != null) {
    		// One dialog serves both requests. Each handler dismisses it, and any exception from a
    		// second dismiss is ignored, so whichever response arrives first clears it.
    		dialog = ProgressDialog.show(ListDetailActivity.this, "", "Loading", true);
    		fetchListDetails(apiKey);
			fetchListHistory(apiKey);
    	}
    }
    
    private void fetchListDetails(String apiKey) {
    	ChimpBot cb = new ChimpBot(apiKey);		
    	RequestParams params = new RequestParams();
    	// Filters the lists call down to this list's id, so the handler reads only the first entry
    	// of the returned data.
    	params.put("filters[list_id]", list.getListId());
		cb.call("lists", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try{dialog.dismiss();}catch (Exception ignore){}
				Log.d("MailChimp", "RESPONSE IS: " + response);
				
				try {
					// Any missing piece here, such as no data array, an empty array or no stats
					// object, throws and lands in the catch. The list then keeps its earlier
					// values and updateUI is skipped.
					JSONArray listArray = response.optJSONArray("data");
					JSONObject listDetail = listArray.getJSONObject(0);
					
					list.setListId(listDetail.optString("id"));
					list.setName(listDetail.optString("name"));
					list.setListRating(listDetail.optDouble("list_rating"));
					list.setEepUrl(listDetail.optString("subscribe_url_short"));
					
					JSONObject listStats = listDetail.optJSONObject("stats");
					list.setMemberCount(listStats.optInt("member_count"));
					list.setSubscribesSinceLastSend(listStats.optInt("member_count_since_send"));
					list.setUnsubscribesSinceLastSend(listStats.optInt("unsubscribe_count_since_send"));
					list.setCleanedSinceLastSend(listStats.optInt("cleaned_count_since_send"));
					list.setSubscribeRate(listStats.optInt("avg_sub_rate"));
					list.setUnsubscribeRate(listStats.optInt("avg_unsub_rate"));
					list.setTargetSubRate(listStats.optInt("target_sub_rate"));
					list.setClickRate(listStats.optInt("click_rate"));
					list.setOpenRate(listStats.optInt("open_rate"));
					
					updateUI();
				} catch (Exception e) {
					Log.d("MailChimp", e.toString());
				}
				
			}
			
			@Override
			public void onFailure(Throwable t) {
				try{dialog.dismiss();}catch (Exception ignore){}
				Util.showAlert(ListDetailActivity.this, 
	    				"Network Trouble",
	    				"Unable to reach MailChimp right now.");
			}
			
		});
    }
    
	/**
	 * Also called on its own from onResume when data is kept, since the chart image is not part of
	 * the saved state.
	 */
	private void fetchListHistory(String apiKey) {
		ChimpBot cb = new ChimpBot(apiKey);		
    	RequestParams params = new RequestParams();
    	params.put("id", list.getListId());
		cb.call("listGrowthHistory", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray response) {
				try{dialog.dismiss();}catch (Exception ignore){}
				Log.d("MailChimp", "listGrowthHistory RESPONSE IS: " + response);

				try {
					int max = 0;
					String imageWidth = "";
					String imageHeight = "";
					
					List<Integer> points = new ArrayList<Integer>();
					List<Double> scaledPoints = new ArrayList<Double>();
					List<String> labels = new ArrayList<String>();
					// Reads from the end of the response backwards. For example, with 20 entries,
					// i runs 0 to 11 over indices 19 down to 8. With 5 entries, all five are read
					// and labels come from i of 0 and 3.
					for (int i = 0; (i < MAX_MONTHS_IN_GRAPH) && (i < response.length()); i++) {
						JSONObject historyPoint = response.getJSONObject(response.length() - i - 1);
						// A month's total is the sum of its existing, optins and imports counts.
						// Absent fields count as 0.
						int point = historyPoint.optInt("existing") + historyPoint.optInt("optins") + historyPoint.optInt("imports");
						if (point > max) {
							max = point;
						}
						// Inserting at the front turns the backward walk into a list in response
						// order. The labels are built the same way, so both line up from the
						// earliest charted entry.
						points.add(0, new Integer(point));
						
						//label every third data point, counting back from the newest
						if (i % 3 == 0) {
							Date timestamp = parseDateFormatter.parse(historyPoint.optString("month"));
							labels.add(0, displayDateFormatter.format(timestamp));
						}
					}
					
					for (Integer i : points) {
						// Each point is scaled to a percentage of the largest one. For example,
						// with max 400, a point of 100 becomes 25.0. With max 0, every point is 0.
						scaledPoints.add(new Double(max == 0 ? 0 : (i/(double)max) * 100));
					}
					// Scaled values join with commas for the data series and labels with bars for
					// the x axis. For example, points 100 and 400 give data "25.0,100.0".
					String data = TextUtils.join(",", scaledPoints);
					String labelParams = TextUtils.join("|", labels);
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The chart size follows screen density: high and any other density not named
					// below is 450x225, medium 300x150, low 150x75.
					switch(dm.densityDpi){
						default:
						case DisplayMetrics.DENSITY_HIGH:
							imageWidth = "450";
							imageHeight = "225";
							break;
						case DisplayMetrics.DENSITY_MEDIUM:
							imageWidth = "300";
							imageHeight = "150";
							break;
						case DisplayMetrics.DENSITY_LOW:
							imageWidth = "150";
							imageHeight = "75";
							break;
					}
					// Chart parameters: chs is the pixel size from the density switch, cht=lc a
					// line chart, chxr sets the y axis from 0 to the raw maximum while the data
					// stays in percent, chd the series, and chxl the x labels.
					String imageUrl = "http://chart.apis.google.com/chart" + 
						"?chs=" + imageWidth + "x" + imageHeight +
				        "&cht=lc" + 
				        "&chxt=x,y" + 
				        "&chxr=1,0," + Integer.toString(max) +
				        "&chd=t:" + data +
				        "&chxl=0:|" + labelParams +
				        "&chls=1,4,0&chm=B,C3E9F3,0,0,0&chxs=0,676767,11.5,0,lt,676767|1,676767,11.5,0,lt,676767" + 
				        "&chco=45BCD2" +
				        "&chg=0,-1,1,6";
					
					ImageView chartImageView = (ImageView) findViewById(R.id.chart_view);
					// The image is fetched separately by RemoteImageLoader, so the chart may
					// appear after the rest of the screen.
					new RemoteImageLoader(imageUrl, chartImageView, ListDetailActivity.this).load();	
				} catch (Exception e) {
					Log.d("MailChimp", e.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable t) {
				try{dialog.dismiss();}catch (Exception ignore){}
				Util.showAlert(ListDetailActivity.this, 
	    				"Network Trouble",
	    				"Unable to reach MailChimp right now.");
			}
			
		});
	}
    
	/**
	 * Writes seven counts and rates from the shared list into their text views through the shared
	 * comma formatter. It is called from the detail response and from the keep path in onResume.
	 */
	public void updateUI() {		
		TextView memberCountTextView = (TextView) findViewById(R.id.member_count);
		memberCountTextView.setText(Util.commaFormatter.format(list.getMemberCount()) + " Members");

		TextView subRateTextView = (TextView) findViewById(R.id.sub_rate);
		subRateTextView.setText(Util.commaFormatter.format(list.getSubscribeRate()));
		
		TextView unsubRateTextView = (TextView) findViewById(R.id.unsub_rate);
		unsubRateTextView.setText(Util.commaFormatter.format(list.getUnsubscribeRate()));
		
		TextView targetTextView = (TextView) findViewById(R.id.target_rate);
		targetTextView.setText(Util.commaFormatter.format(list.getTargetSubRate()));
		
		TextView sinceLastCampaignSubRateTextView = (TextView) findViewById(R.id.subscribes);
		sinceLastCampaignSubRateTextView.setText(Util.commaFormatter.format(list.getSubscribesSinceLastSend()));
		
		TextView sinceLastCampaignUnsubRateTextView = (TextView) findViewById(R.id.unsubscribes);
		sinceLastCampaignUnsubRateTextView.setText(Util.commaFormatter.format(list.getUnsubscribesSinceLastSend()));
		
		TextView sinceLastCampaignCleanedTextView = (TextView) findViewById(R.id.cleaned);
		sinceLastCampaignCleanedTextView.setText(Util.commaFormatter.format(list.getCleanedSinceLastSend()));
	}
}
