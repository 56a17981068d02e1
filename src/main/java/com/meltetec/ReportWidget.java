/*
 * Drives a home-screen widget that shows one sent campaign's title with its unique opens, unopened
 * count and unique clicks. onUpdate starts UpdateService, whose onStart builds fresh RemoteViews,
 * resets them to the stats layout, and requests one campaign and then that campaign's stats. The
 * views, the widget manager and the current campaign are fields that the asynchronous callbacks
 * later write to. After each step the views are pushed to every instance of the widget. Each path
 * ends either in the stats or in a message through showError, and both endings call stopSelf.
 */
package com.meltetec;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.Campaign;
import com.meltetec.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given widget ids are not used; the service updates by ComponentName, so every
        // instance of this widget gets the same views.
        context.startService(new Intent(context, UpdateService.class));
    }
    
    public static class UpdateService extends Service {
        Campaign widgetCampaign;
        RemoteViews views;
        AppWidgetManager manager;
        
    	@Override
    	public void onStart(Intent intent, int startId) {
    		// The manager must be set before buildUpdate, because update calls resetView, which
    		// pushes through it; in the reverse order that push would hit a null manager.
    		manager = AppWidgetManager.getInstance(this);
    		views = buildUpdate(this);
    		// buildUpdate already pushed the reset layout, and on the no-key path showError has
    		// also run and set the message, so this push sends those same views again.
    		manager.updateAppWidget(new ComponentName(this, ReportWidget.class), views);
    	}

    	public RemoteViews buildUpdate(Context context) {
    		// A new RemoteViews is made on each start, so nothing set during an earlier run
    		// carries over.
    		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    		update();
    		return views;
    	}

    	@Override
    	public IBinder onBind(Intent intent) {
    	    // Returning null means the service cannot be bound; it is only started.
    	    return null;
    	}

    	 private void update() {
    	     // Cleared so that the check after the campaigns response reflects this run only.
    	     widgetCampaign = null;
    	     resetView();
    	     final String apiKey = Util.getStringPref("current_api_key_key");
             if (apiKey != null) {
            	 ChimpBot cb = new ChimpBot(apiKey);
            	 RequestParams params = new RequestParams();
                 // Only the first campaign the API returns is used; the filters match the
                 // ReportsActivity list query.
                 params.put("limit", "1");
                 params.put("filters[exact]", "false");
                 params.put("filters[type]", "regular,plaintext,absplit,rss,auto");
                 params.put("filters[status]", "sent");
                 
                 cb.call("campaigns", params, new JsonHttpResponseHandler() {
                     public void onSuccess(JSONObject response) {
                         Log.d("MailChimp", "RESPONSE IS: " + response);
                         JSONObject error = response.optJSONObject("error");
                          if (error == null) {
                              JSONArray campaignsJson = response.optJSONArray("data");
                              if (campaignsJson != null) {
                            	  if (campaignsJson.length() > 0) {
	                            	  JSONObject newCampaignJson = campaignsJson.optJSONObject(0);
	                                  widgetCampaign = new Campaign(newCampaignJson);
	                                  // The title is pushed right away, before the stats request
	                                  // is made.
	                                  views.setTextViewText(R.id.campaign_name, widgetCampaign.getTitle());
	                                  manager.updateAppWidget(new ComponentName(UpdateService.this, ReportWidget.class), views);
	                                  
	                                  //fetch campaign stats
	                                  ChimpBot cb = new ChimpBot(apiKey);
	                                  RequestParams params = new RequestParams();
	                                  // The cid comes from the campaign just parsed, so the stats
	                                  // belong to the campaign whose title is shown.
	                                  params.put("cid", widgetCampaign.getCampaignId());

	                                  cb.call("campaignStats", params, new JsonHttpResponseHandler() {                                   
	                                      public void onSuccess(JSONObject response) {
	                                      	Log.d("MailChimp", "RESPONSE IS: " + response);
	                                      	
	                                      	widgetCampaign.updateFromCampaignStatsJson(response);
	                                      	int opens = widgetCampaign.getUniqueOpens();
	                                      	// Bounces are taken off along with opens. For example,
	                                      	// 1000 sent, 300 unique opens, 20 hard and 30 soft
	                                      	// bounces gives 1000 - 300 - 50 = 650 unopened.
	                                      	int unopened = widgetCampaign.getSent() - opens - (widgetCampaign.getHardBounces() + widgetCampaign.getSoftBounces());
	                                      	int clicks = widgetCampaign.getUniqueClicks();
	                                      	
	                                      	views.setTextViewText(R.id.opens, Util.commaFormatter.format(opens));
	                                      	views.setTextViewText(R.id.unopened, Util.commaFormatter.format(unopened));
	                                      	views.setTextViewText(R.id.clicks, Util.commaFormatter.format(clicks));
	                                      	
	                                  	  	manager.updateAppWidget(new ComponentName(UpdateService.this, ReportWidget.class), views);
	                                  	  	// The service stops only after the final push, so the
	                                  	  	// stats reach the widget first.
	                                  	  	stopSelf();
	                                      }
	                                      
	                                      public void onFailure(Throwable e) {
	                                  		// A failed stats request replaces the stats, and the
	                                  		// title already shown, with the message.
	                                  		showError("Network trouble");
	                                      }
	                                  });
                            	  }
                              }
                          }
                          // This also runs when the response holds an "error" object.
                          if (widgetCampaign == null) {
                        	  // Also reached when "data" is missing or empty, since no campaign is
                        	  // then set.
                        	  showError("No campaigns");
                          }
                     }
                     
                     public void onFailure(Throwable e) {
                    	 showError("Network trouble");
                     }
                 });
             } else {
            	 // Runs synchronously inside buildUpdate, so the message is already in the views
            	 // when onStart pushes them.
            	 showError("Please log in");
             }
    	 }
    	 
    	 /**
    	  * The message and the stats layout are shown one at a time, so an error hides the stats
    	  * and the campaign title above them. A message ends the update, as the stats do.
    	  */
    	 final void showError(String message) {
             views.setViewVisibility(R.id.message, View.VISIBLE);
             views.setViewVisibility(R.id.stat_layout, View.GONE);
             views.setTextViewText(R.id.message_text, message);
  	  		manager.updateAppWidget(new ComponentName(UpdateService.this, ReportWidget.class), views);
  	  		stopSelf();
    	 }
    	 
    	 /**
    	  * Makes the stats layout visible and hides the message, then pushes it, so the widget
    	  * shows the stats layout rather than an earlier message while the requests are pending.
    	  */
    	 private void resetView() {
    		 views.setViewVisibility(R.id.message, View.GONE);
             views.setViewVisibility(R.id.stat_layout, View.VISIBLE);
             manager.updateAppWidget(new ComponentName(UpdateService.this, ReportWidget.class), views);
    	 }
    }
}
