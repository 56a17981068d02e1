/*
 * Shows the user's mailing lists, fetched page by page from a remote "lists" call with the API key
 * stored in preferences. onResume clears the data and requests the first page. The footer's
 * load-more button asks for further pages while the reported total exceeds the loaded count. Each
 * accepted response appends to the lists field, which the adapter shares, then refreshes the rows
 * and the footer. Tapping a row opens a subscribe form carrying that list.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.MailingList;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectListActivity extends BaseListActivity {
	
	/**
	 * Same instance the adapter holds after resetData, so appending here changes the rows. It
	 * becomes null after a failed request, which turns off load-more and row taps until the next
	 * reset.
	 */
	private List<MailingList> lists = null;
	/**
	 * Total reported by the last accepted response. It is compared with lists.size() to tell
	 * whether pages remain.
	 */
	private int totalListCount = 0;
	/**
	 * Index of the last page requested; -1 means none yet.
	 */
	private int listPagesLoaded = -1;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_list);
		
		// setup footer
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added as not selectable, but it still takes the row position after the
		// last list.
		getListView().addFooterView(vi.inflate(R.layout.lists_list_footer, null), null, false);
		final TextView listsLoadedTextView = (TextView) findViewById(R.id.load_more_status);
		final Button loadMoreButton = (Button) findViewById(R.id.load_items_button);
		listsLoadedTextView.setVisibility(View.GONE);
		loadMoreButton.setVisibility(View.GONE);
		
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, with a total of 30 and 25 loaded, another page is requested.
				if (lists != null && totalListCount > lists.size()) {
					fetchData();
				}
			}});
	}

	@Override
	public void onResume(){
		super.onResume();
		// Resetting before fetching makes every return to the screen reload from page 0 into a
		// fresh list.
		resetData();
		fetchData();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // no new setContentView
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Excludes the footer row, whose position equals lists.size(), and the null state after a
        // failure.
        if (lists != null && position < lists.size()) {
        	Intent intent = new Intent().setClass(this, SubscribeFormNoListActivity.class);
        	intent.putExtra("list", lists.get(position));
        	startActivity(intent);
    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
    
	private void resetData() {
		listPagesLoaded = -1;
		lists = new ArrayList<MailingList>();
		setListAdapter(new ListAdapter(this, R.layout.list_item, lists));
	}
    
    private void fetchData(){
    	String apiKey = Util.getStringPref("current_api_key_key");
    	// With no stored key nothing is requested, and the list stays empty.
    	if(apiKey != null) {
    		
    		// Each request closes its own dialog, also when the screen fetches again before it ends.
    		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);
    		// An answer to a request made before the last reset is dropped.
    		final List<MailingList> requested = lists;

    		ChimpBot cb = new ChimpBot(apiKey);
    		RequestParams params = new RequestParams();
    		// The pre-increment turns -1 into 0, so the first call sends start=0 and the next
    		// sends start=1.
    		params.put("start", Integer.toString(++listPagesLoaded));
    		cb.call("lists", params, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(JSONObject response) {
	    			try{
	    				dialog.dismiss();
	    			}catch(Exception e){}
	    			Log.d("MailChimp", "RESPONSE IS: " + response);
	    			
	    			JSONObject error = response.optJSONObject("error");
	    			// The reference comparison drops an answer made stale by a reset or failure. A
	    			// response carrying an "error" object only closes the dialog.
	    			if (error == null && requested == lists) {
	    				// find number of lists in the data
	    				totalListCount = response.optInt("total");
	    				JSONArray listsJson = response.optJSONArray("data");
	    				
	    				if(listsJson != null) {
	    					for (int i = 0; i < listsJson.length(); i++) {
	    					    JSONObject newListJson = listsJson.optJSONObject(i);
								MailingList newList = new MailingList(newListJson);
								lists.add(newList);
	    					}
	    				}
	    				
	    				// don't forget to tell the list adapter that the 
						// lists array has changed
				        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
				        updateListFooter();
	    			}
	    		}
	
	    		@Override
	    		public void onFailure(Throwable e) {
	    			try{
	    				dialog.dismiss();
	    			}catch(Exception ex){}
	    			lists = null;
					Util.showAlert(SelectListActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
	    		}
    		});
    	}
    }
    
    private void updateListFooter() {
		final Button loadMoreButton = (Button) findViewById(R.id.load_items_button);
		final TextView listsLoadedTextView = (TextView) findViewById(R.id.load_more_status);
		
		// With a total of 12 and 12 loaded, this shows "12 Lists Loaded" and hides the button.
		// Otherwise the button is shown.
		if (totalListCount == lists.size()) {
			listsLoadedTextView.setText(String.format("%s Lists Loaded", Integer.toString(lists.size())));
			listsLoadedTextView.setVisibility(View.VISIBLE);
			loadMoreButton.setVisibility(View.GONE);
		} else {
			listsLoadedTextView.setVisibility(View.GONE);
			loadMoreButton.setVisibility(View.VISIBLE);
		}
	}
    
    @Override
    public void onBackPressed() {
        finish();
        // When launched from a shortcut, the task is also sent to the background. The "modal"
        // extra chooses a slide-down exit animation.
        boolean launchedViaShortcut = getIntent().getBooleanExtra("shortcut", false);
        if (launchedViaShortcut) {
            moveTaskToBack(true);
        }
        if (getIntent().getBooleanExtra("modal", false)) {
        	overridePendingTransition(R.anim.hold, R.anim.push_down_out);
        }
    }

	/**
	 * Holds the activity's list by reference, so notifyDataSetChanged picks up appended items.
	 */
	private class ListAdapter extends ArrayAdapter<MailingList> {

		private List<MailingList> lists;
		private int listItemId;

		public ListAdapter(Context context, int listItemId, List<MailingList> lists) {
			super(context, listItemId, lists);
			this.lists = lists;
			this.listItemId = listItemId;
		}
		
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if(view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(listItemId, null);
			}
			
			MailingList list = lists.get(index);
			TextView titleTextView = (TextView) view.findViewById(R.id.item_label);
			titleTextView.setText(list.getName());
			return view;
		}
	}
}
