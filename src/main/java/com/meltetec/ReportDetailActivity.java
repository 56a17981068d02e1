/*
 * Shows the statistics of one campaign that arrives in the launching intent under "campaign".
 * onResume either redraws from that campaign or calls fetchData, which asks ChimpBot for
 * "campaignStats", merges the JSON reply into the campaign and then calls updateUI. updateUI fills
 * the text views, builds a chart URL from the unique-open timeseries and stores an HTML summary in
 * reportEmail, which the email menu item sends. The four buttons open other report screens for the
 * same campaign. campaign and reportEmail are static, so every instance of this activity reads and
 * writes the same two values.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.api.RemoteImageLoader;
import com.meltetec.model.Campaign;
import com.meltetec.model.CampaignTimePoint;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set from the intent in onCreate, updated in place by the stats reply and read by updateUI,
	 * onClick and the email item.
	 */
	private static Campaign campaign = null;
	/**
	 * HTML built at the end of updateUI; it is null from onCreate until the first draw, and the
	 * email item checks for that before sending.
	 */
	private static String reportEmail = null;
	
	/**
	 * Progress dialog of the latest fetch; each response handler dismisses whatever this field
	 * holds when it runs.
	 */
	private ProgressDialog dialog = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_detail);
		
		campaign = (Campaign)this.getIntent().getExtras().get("campaign");
		// The report of an earlier campaign is not this one's.
		reportEmail = null;
		
		View button;
		
		// All four buttons share this activity as listener; onClick tells them apart by view id.
		button = findViewById(R.id.archive_button);
		button.setOnClickListener(this);
		button = findViewById(R.id.tweets_button);
		button.setOnClickListener(this);
		button = findViewById(R.id.locations_button);
		button.setOnClickListener(this);
		button = findViewById(R.id.ecommerce_button);
		button.setOnClickListener(this);
		
		FlurryAgent.logEvent("view_report_detail");
		
	}
	
	/**
	 * getBoolean gives false when the extra is missing, so a fresh launch fetches. Once
	 * onSaveInstanceState has put the flag into this intent it stays true, and every later resume
	 * redraws from the kept campaign without a request.
	 */
	public void onResume() {
		super.onResume();
		// reuse the data kept in onSaveInstanceState instead of fetching it again
		if (this.getIntent().getExtras().getBoolean("keep_existing_data")) {
			this.updateUI();
		} else {
			this.fetchData();
		}
	}
	
	/**
	 * The archive button opens BrowserActivity on the campaign's archive URL with the modal flag;
	 * the other three pass the campaign itself to their report screen.
	 */
	public void onClick(View v) {
		Intent i = new Intent();
		
		switch(v.getId()) {
			case R.id.locations_button:
				i.setClass(this.getApplicationContext(), ReportGeoOpensActivity.class);
				i.putExtra("campaign", campaign);		
				break;
			case R.id.archive_button:
				i.setClass(this.getApplicationContext(), BrowserActivity.class);
				i.putExtra("url", campaign.getArchiveUrl());
				i.putExtra("modal", true);
				break;
			case R.id.tweets_button:
				i.setClass(this.getApplicationContext(), ReportTweetActivity.class);
				i.putExtra("campaign", campaign);		
				break;
			case R.id.ecommerce_button:
				i.setClass(this.getApplicationContext(), ReportEcommerceActivity.class);
				i.putExtra("campaign", campaign);		
				break;
		}
		startActivity(i);
		// The push-up entry pairs with the hold and push-down exit that the ecommerce and
		// locations screens play on back.
		this.overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		
	}
	/**
	 * Writes into the activity's own intent, not outState, so that a later onResume of this same
	 * instance finds keep_existing_data set along with the campaign.
	 */
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		this.getIntent().putExtra("campaign", campaign);
		this.getIntent().putExtra("keep_existing_data", true);
	}
	
	/**
	 * Does nothing when no API key is stored. Otherwise it shows a dialog and requests
	 * campaignStats for this campaign's id; success redraws the screen, while failure dismisses
	 * the dialog and shows an alert, leaving earlier figures in place.
	 */
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");
		if (apiKey != null) {
			// The third argument makes the dialog indeterminate; the field is replaced on each
			// fetch.
			dialog = ProgressDialog.show(this, "", "Loading", true);
			ChimpBot cb = new ChimpBot(apiKey);
			
			RequestParams params = new RequestParams();
			params.put("cid", campaign.getCampaignId());
			cb.call("campaignStats", params, new JsonHttpResponseHandler() {
				public void onSuccess(JSONObject response) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// the dialog may already be gone
					}			
					Log.d("MailChimp", "RESPONSE IS: " + response);
					// The merge has to come before updateUI, which reads every figure and the
					// timeseries from campaign.
					campaign.updateFromCampaignStatsJson(response);
					updateUI();
	            }
				
				public void onFailure(Throwable e) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						// the dialog may already be gone
					}
					Util.showAlert(ReportDetailActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
	            }
			});
		}
	}
	
	/**
	 * Works only from campaign, so it serves both after a fetch and, on a resume with kept data,
	 * without one; only the chart image is requested, through the URL built below.
	 */
	public void updateUI() {
		int maxSet = 0;
		String chartWidth = "";
		String chartHeight = "";
		List<Integer> points = new ArrayList<Integer>();
		List<Double> scaledPoints = new ArrayList<Double>();
		List<String> labels = new ArrayList<String>();
		List<CampaignTimePoint> timeseries = campaign.getTimeseries();
		String data = "";
		String labelParams = "";
		int numBounces = 0;
		int numUnopened = 0;
		
		// i counts the points so that labels are taken at indices 0, 4, 8 and so on; 10 points
		// give 3 labels.
		int i = 0;
		for (CampaignTimePoint timepoint : timeseries) {
			int opens = timepoint.getUniqueOpens();	
			if (opens > maxSet) maxSet = opens;
			// label every fourth point, starting with the first
			if ((i % 4) == 0) labels.add(timepoint.getFriendlyTimestamp());
			i++;
			points.add(new Integer(opens));
		}
		// Scales each point to 0–100 of the peak for the chart's text encoding. For example, opens
		// 5, 10 and 20 give a peak of 20 and values 25.0, 50.0 and 100.0. A peak of 0 gives 0 for all.
		for (Integer point : points) {
			scaledPoints.add(new Double(maxSet == 0 ? 0 : ((double)point / maxSet) * 100));
		}
		// Joins the scaled values with commas for the chart data, for example 25.0,50.0,100.0, and
		// joins the labels with pipes for the x axis.
		data = TextUtils.join(",",scaledPoints);
		labelParams = TextUtils.join("|",labels);
		
		
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // The chart pixel size follows screen density: 450x225 for high and any density not named
        // below, 300x150 for medium and 150x75 for low.
        switch (metrics.densityDpi) {
	        default:
	        case DisplayMetrics.DENSITY_HIGH:
	        	chartWidth = "450";
	        	chartHeight = "225";
	        	break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	chartWidth = "300";
	        	chartHeight = "150";
	        	break;
	        case DisplayMetrics.DENSITY_LOW:
	        	chartWidth = "150";
	        	chartHeight = "75";
	        	break;
        }
        
        // Bounces count both hard and soft. For example, 1000 sent, 300 unique opens, 20 hard and
        // 30 soft bounces give 50 bounced and 1000 - 300 - 50 = 650 unopened.
        numBounces = campaign.getHardBounces() + campaign.getSoftBounces();
        numUnopened = campaign.getSent() - campaign.getUniqueOpens() - numBounces;
		
		TextView textview = null;
		
		textview = (TextView)findViewById(R.id.title);
		textview.setText(campaign.getTitle());
		
		textview = (TextView)findViewById(R.id.subject);
		textview.setText(String.format("\"%s\"", campaign.getSubject()));
		
		textview = (TextView)findViewById(R.id.sent);
		textview.setText(String.format("Sent on %s to %s recipients.", campaign.getFriendlySendDate(), Util.commaFormatter.format(campaign.getSent())));
		
		textview = (TextView)findViewById(R.id.opens);
		textview.setText(Util.commaFormatter.format(campaign.getUniqueOpens()));
		
		textview = (TextView)findViewById(R.id.open_rate);
		// The open rate divides by sent minus bounces, 300 / 950 in the example above, while the
		// unopened and click rates below divide by all sent, so unopened is 650 / 1000.
		textview.setText(Util.percentFormatter.format((float)campaign.getUniqueOpens() / ((float)campaign.getSent() - numBounces)));
		
		textview = (TextView)findViewById(R.id.unopened);
		textview.setText(Util.commaFormatter.format(numUnopened));
	
		textview = (TextView)findViewById(R.id.unopened_rate);
		textview.setText(Util.percentFormatter.format((float)numUnopened / campaign.getSent()));
		
		textview = (TextView)findViewById(R.id.clicks);
		textview.setText(Util.commaFormatter.format(campaign.getUniqueClicks()));
	
		textview = (TextView)findViewById(R.id.click_rate);
		textview.setText(Util.percentFormatter.format((float)campaign.getUniqueClicks() / campaign.getSent()));
	
		textview = (TextView)findViewById(R.id.unsubs);
		textview.setText(Util.commaFormatter.format(campaign.getUnsubs()));
		
		textview = (TextView)findViewById(R.id.complaints);
		textview.setText(Util.commaFormatter.format(campaign.getComplaints()));
		
		textview = (TextView)findViewById(R.id.bounced);
		textview.setText(Util.commaFormatter.format(numBounces));
		
		textview = (TextView)findViewById(R.id.forwarded);
		textview.setText(Util.commaFormatter.format(campaign.getForwards()));
		
		textview = (TextView)findViewById(R.id.delivered);
		textview.setText(Util.commaFormatter.format(campaign.getDelivered()));
		
		textview = (TextView)findViewById(R.id.errors);
		textview.setText(Util.commaFormatter.format(campaign.getErrors()));
		
		textview = (TextView)findViewById(R.id.lastopened);
		// Without a last-open or last-click date, these two views keep the text they already had.
		if (campaign.getLastOpened() != null) textview.setText(String.format("Last Opened %s", campaign.getFriendlyLastOpenedDate()));
	
		textview = (TextView)findViewById(R.id.lastclicked);
		if (campaign.getLastClicked() != null) textview.setText(String.format("Last Clicked %s", campaign.getFriendlyLastClickDate()));
		
		// In this chart request, chs is the pixel size from above and cht=lc a line chart with x
		// and y axes. chxr sets the y axis to run from 0 to maxSet, so it shows real counts while
		// chd carries the 0–100 values in text encoding, and chxl gives the x labels; the rest
		// sets line, fill, axis and grid style.
		String url = new StringBuilder("http://chart.apis.google.com/chart?chs=").append(chartWidth).append("x").append(chartHeight).append("&cht=lc&chxt=x,y&chxr=1,0,").append(Integer.toString(maxSet)).append("&chd=t:").append(data).append("&chxl=0:|").append(labelParams).append("&chls=1,4,0&chm=B,C3E9F3,0,0,0&chxs=0,676767,11.5,0,lt,676767|1,676767,11.5,0,lt,676767&chco=45BCD2&chg=0,-1,1,6").toString();
		ImageView iv = (ImageView)findViewById(R.id.chart_view);
		
		new RemoteImageLoader(url, iv, this).load();
		
		// Kept in a field so the email menu item sends the figures last drawn. Its Bounced row
		// counts hard and soft bounces, as the screen does.
		reportEmail = new StringBuilder("<html>")
		.append("<body>")
		.append("<p><strong style='color:#E95E36'>Campaign Report</strong></p>")
		.append("<h2>").append(campaign.getTitle()).append("</h2>")
		.append("<p style='color:#999;'>Sent to ").append(Util.commaFormatter.format(campaign.getSent())).append(" recipients on ").append(campaign.getFriendlySendDate()).append(".</p>")
		.append("<table cellpadding='5' cellspacing='0' width='200'>")
		.append("<tbody>")
		.append("<tr><td width='75' align='right' style='color:#787975;font-size:10px;font-weight:bold;border-bottom:solid 1px #e1e1e1'>Opened</small></td><td align='left' style='font-weight:bold;border-bottom:solid 1px #e1e1e1'>").append(Util.commaFormatter.format(campaign.getUniqueOpens())).append("</td></tr>")
		.append("<tr><td align='right' style='color:#787975;font-size:10px;font-weight:bold;border-bottom:solid 1px #e1e1e1'>Bounced</td><td align='left' style='font-weight:bold;border-bottom:solid 1px #e1e1e1'>").append(Util.commaFormatter.format(numBounces)).append("</td></tr>")
		.append("<tr><td align='right' style='color:#787975;font-size:10px;font-weight:bold;border-bottom:solid 1px #e1e1e1'>Unopened</td><td align='left' style='font-weight:bold;border-bottom:solid 1px #e1e1e1'>").append(Util.commaFormatter.format(numUnopened)).append("</td></tr>")
		.append("<tr><td align='right' style='color:#787975;font-size:10px;font-weight:bold;border-bottom:solid 1px #e1e1e1'>Click Rate</td><td align='left' style='font-weight:bold;border-bottom:solid 1px #e1e1e1'>").append(Util.percentFormatter.format((float)campaign.getUniqueClicks() / campaign.getSent())).append("</td></tr>")
		.append("</tbody>")
		.append("</table>")
		.append("</body>")
		.append("</html>")
		.toString();
		
	}
	
	/**
	 * Adds the report menu, which holds the email item; returning true lets it show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.report_detail_menu, menu);
	    return true;
	}
	
	/**
	 * Returns true for every item, including ones not handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.email_report:
				// Nothing to send until the stats have been drawn.
				if (reportEmail == null) break;
				FlurryAgent.logEvent("email_report");
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[MailChimp Report] " + campaign.getTitle());
				// Html.fromHtml turns the summary into styled text, so the chosen app gets that
				// text rather than the raw markup.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(reportEmail));
				startActivity(Intent.createChooser(emailIntent, "Send Message"));
				break;
	    }
	    return true;
	}
}
