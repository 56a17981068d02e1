/*
 * Shows a scrolling feed of recent account activity messages. onResume either reuses the messages
 * already held or calls fetchData, which requests "chimpChatter" through ChimpBot with the stored
 * API key. The success handler turns each JSON entry into a ChatterMessage, appends it to the
 * shared list and installs a fresh ChatterAdapter. ChatterAdapter draws each row with its text,
 * friendly date and an icon chosen from the message type string. A failed request drops the list
 * so the next resume asks again.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.ChatterMessage;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatterActivity extends BaseListActivity {	
	/**
	 * Public static, so other screens can set it to force a refetch on the next onResume even when
	 * messages are already held.
	 */
	public static boolean shouldReloadData = false;
	private ProgressDialog dialog;
	/**
	 * Null until the first fetch starts, and set back to null on a network failure so that a later
	 * onResume requests the data again.
	 */
	private List<ChatterMessage> chatterMessages;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Holding a list means an earlier fetch ran, so the rows are redrawn from memory instead
    	// of hitting the network each time the screen returns.
    	if ((chatterMessages == null) || shouldReloadData)
    		fetchData();
    	else
    		setListAdapter(new ChatterAdapter(this, R.layout.chatter_list_item, chatterMessages));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Does nothing when no API key is stored, leaving whatever adapter was set before. The request
     * is asynchronous and the handlers fill the list later.
     */
    private void fetchData() {    	
    	String apiKey = Util.getStringPref("current_api_key_key");
    	if(apiKey != null) {
    		// An empty list and adapter go in before the request so the old rows vanish while the
    		// loading dialog is up.
    		chatterMessages = new ArrayList<ChatterMessage>();
    		setListAdapter(new ChatterAdapter(this, R.layout.chatter_list_item, chatterMessages));
    		dialog = ProgressDialog.show(ChatterActivity.this, "", "Loading", true);
    		
    		ChimpBot cb = new ChimpBot(apiKey);  	
    		cb.call("chimpChatter", null, new JsonHttpResponseHandler() {
    			
    			@Override
				public void onSuccess(JSONArray response) {
    				// Any exception from dismissing is swallowed so the response is still
    				// processed.
    				try{dialog.dismiss();}catch (Exception ignore){}

    				Log.d("MailChimp", "RESPONSE IS: " + response);
    				
    				// Entries are appended in response order, so the feed keeps the server's
    				// ordering.
    				for (int i = 0; i < response.length(); i++) {
    					JSONObject newMessageJson = response.optJSONObject(i);
    					ChatterMessage newMessage = new ChatterMessage(newMessageJson);
    					chatterMessages.add(newMessage);
    				}
    				
    				// The adapter is rebuilt rather than notified, so the list view picks up every
    				// appended message.
    				setListAdapter(new ChatterAdapter(ChatterActivity.this, R.layout.chatter_list_item, chatterMessages));
    				
    				if (chatterMessages.size() == 0) {
    					setEmptyMessage("Nothing new to chat about at the moment.");
    				}
				}
    			
    			@Override
    			public void onFailure(Throwable t) {
    				try{dialog.dismiss();}catch (Exception ignore){}
    				// Nulling the list makes the next onResume take the fetch path again.
    				chatterMessages = null;
    				Util.showAlert(ChatterActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
    			}	
    		});
    	}
    }
    
    /**
     * Keeps its own reference to the activity's list so getView reads the same messages the
     * adapter was built with.
     */
    private class ChatterAdapter extends ArrayAdapter<ChatterMessage> {
        private List<ChatterMessage> chatterMessages;
        private int listItemId;

        public ChatterAdapter(Context context, int listItemId, List<ChatterMessage> chatterMessages) {
            super(context, listItemId, chatterMessages);
            this.chatterMessages = chatterMessages;
            this.listItemId = listItemId;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is, and only a missing one is inflated. Every field
            // below is set each time, so no stale text or icon survives from an earlier message.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(listItemId, null);
            }
            
            ChatterMessage chatterMessage = chatterMessages.get(index);
                       
            TextView messageTextView = (TextView) view.findViewById(R.id.message);  
            messageTextView.setText(chatterMessage.getMessage());
            
            TextView dateTextView = (TextView) view.findViewById(R.id.dateline);  
            dateTextView.setText(chatterMessage.getFriendlyDate());
            
            ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);  
            // Unknown types keep the default icon. Both Facebook comment and like types share one
            // icon, so eight type strings map onto seven specific icons.
            int imageId = R.drawable.icon_default;
            if (chatterMessage.getType().equals("lists:new-subscriber")) {
            	imageId = R.drawable.icon_subscribe;	
            } else if (chatterMessage.getType().equals("lists:unsubscribes")) {
            	imageId = R.drawable.icon_unsubscribe;
            } else if (chatterMessage.getType().equals("campaigns:facebook-comments") || chatterMessage.getType().equals("campaigns:facebook-likes")) {
            	imageId = R.drawable.icon_facebook;
            } else if (chatterMessage.getType().equals("lists:profile-updates")) {
            	imageId = R.drawable.icon_profile;	
            } else if (chatterMessage.getType().equals("lists:imports")) {
            	imageId = R.drawable.icon_addressbook;	
            } else if (chatterMessage.getType().equals("campaigns:forward-to-friend")) {
            	imageId = R.drawable.icon_forward;	
            } else if (chatterMessage.getType().equals("campaigns:inbox-inspections")) {
            	imageId = R.drawable.icon_inbox;	
            }            
            iconImageView.setImageResource(imageId);
            
            return view;
        }
    }
}
