/*
 * Shows the account's mailing lists in a paged list, fetched from the "lists" API call with the
 * stored API key. onResume either rebinds lists that are already loaded or resets and fetches page
 * zero. Each fetchData call sends the next page index as "start" and appends the returned "data"
 * entries to the lists field, which the adapter wraps, then calls updateListFooter.
 * updateListFooter compares the server's "total" with the loaded count to show either a load-more
 * button or a count message. Tapping a row opens ListDetailActivity with the chosen MailingList.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.MailingList;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListsActivity extends BaseListActivity {
	  /**
	   * When true, onResume discards what is loaded and starts again from page zero instead of
	   * rebinding.
	   */
	  public static boolean shouldReloadData = false;
	  /**
	   * The same list object is handed to ListAdapter, so rows that onSuccess appends appear after
	   * notifyDataSetChanged. null means nothing is loaded yet, or the last request failed.
	   */
	  private List<MailingList> lists = null;
	  /**
	   * The "total" from the last successful answer. It is compared with lists.size() to decide
	   * whether more pages exist.
	   */
	  private int totalListCount = 0;
	  /**
	   * Index of the last page requested. It starts at -1 so that the pre-increment in fetchData
	   * sends "0" first.
	   */
	  private int listPagesLoaded = -1;
	  /**
	   * Shown for each request and dismissed in either callback.
	   */
	  private ProgressDialog dialog = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_list);
        
        // The footer is added as a non-selectable row before onResume sets any adapter. It
        // therefore sits at position lists.size(), below the rows of data.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.lists_list_footer, null);
        getListView().addFooterView(footerView, null, false);
        
        TextView listsLoadedTextView = (TextView)findViewById(R.id.load_more_status);
        Button loadMoreButton = (Button)findViewById(R.id.load_items_button);
        
        // Both stay hidden until updateListFooter decides, after a page has arrived.
        listsLoadedTextView.setVisibility(View.GONE);
      	loadMoreButton.setVisibility(View.GONE);

      	loadMoreButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Only fetches when the server's total is larger than the count loaded so far.
        		// Once every list is in, or after a failed request, the button does nothing.
        		if(lists != null && totalListCount > lists.size()) {
        			fetchData();
        		}
        	}
      	});
   }
    
    @Override
    public void onResume() {
      super.onResume();

      // lists is null before the first load and after a failed request or an error answer. Either
      // case, or the reload flag, starts over from page zero.
      if(lists != null && !shouldReloadData) {
          // A new adapter over the existing list shows the pages already loaded without a new
          // request.
          setListAdapter(new ListAdapter(ListsActivity.this, R.layout.lists_list_item, lists));
          if(lists.size() == 0) {
      	    	  this.setEmptyMessage("Hmmm... looks like this account doesn't have any lists yet.");
          }
      } else {
        	this.resetData();
          this.fetchData();
      }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      
  	  // Keeps clicks on the footer row, at index lists.size(), from reaching lists.get, and
  	  // ignores every tap after a failed request.
  	  if(lists != null && position < lists.size()) {
      	Intent intent = new Intent().setClass(ListsActivity.this, ListDetailActivity.class);
      	intent.putExtra("list", lists.get(position));
      	startActivity(intent);
      	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
  	  }
	 }
	  
     /**
      * Sets the page counter back to -1 and binds an empty list, so the next fetchData requests
      * page 0 and appends into a list that the adapter already wraps.
      */
     private void resetData() {
      	listPagesLoaded = -1;
    	  lists = new ArrayList<MailingList>();
        setListAdapter(new ListAdapter(ListsActivity.this, R.layout.lists_list_item, lists));
     }
	  
    private void fetchData() {
    	// Without a stored key, no request is made and no dialog appears.
    	String apiKey = Util.getStringPref("current_api_key_key");
	      	
      if(apiKey != null) {
      	dialog = ProgressDialog.show(this, "", "Loading", true);
      	
	      	ChimpBot cb = new ChimpBot(apiKey);
	      	RequestParams params = new RequestParams();
	      	// The counter moves when the request is sent. After resetData the first call sends
	      	// "0", and the next call sends "1".
	      	params.put("start", Integer.toString(++listPagesLoaded));
	
	  			cb.call("lists", params, new JsonHttpResponseHandler() {
	
	  				
	    			public void onSuccess(JSONObject response) {
			      	        // Any exception from dismissing is swallowed, so the answer is still
			      	        // processed.
			      	        try{		
				      	        	dialog.dismiss();
					      	  } catch(Exception e) {}
	    					
	    					Log.d("MailChimp", "RESPONSE IS: " + response);
	
		    				// An "error" object in the body marks an API error even though the
		    				// HTTP call succeeded.
		    				JSONObject error = response.optJSONObject("error");
		    				if(error == null) {
			    				// optInt gives 0 when "total" is absent.
			    				totalListCount = response.optInt("total");
			    				JSONArray listsJson = response.optJSONArray("data");
		
			    				if(listsJson != null) {
						    		for(int i = 0; i < listsJson.length(); i++) {
						    			JSONObject newListJson = listsJson.optJSONObject(i);
						    			// Each entry becomes a MailingList and is appended after
						    			// the entries of earlier pages.
						    			MailingList newList = new MailingList(newListJson);
						    			lists.add(newList);
						    		}
			    				}
			    				
			            	((ListAdapter)getListAdapter()).notifyDataSetChanged();
			            	updateListFooter();
		            	
				        	  if(lists.size() == 0)
				        	  {  
				        	  	  ListsActivity.this.setEmptyMessage("Hmmm... looks like this account doesn't have any lists yet.");
				        	  }
		    				} else {
		    					// As after a failure, the next onResume starts over from page zero.
		    					lists = null;
				      	  	  ListsActivity.this.setEmptyMessage("Unable to fetch your lists. Check the network connection and try again.");
		    				}
		    			}
		
		    			public void onFailure(Throwable t) {
		    				try{		
			      	        	dialog.dismiss();
				      	  } catch(Exception e) {}
		    				
		    				lists = null;
		    			  Util.showAlert(ListsActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
		    			}
	  			});
      }
    }

	/**
	 * Picks one of three footer states. With total 25 and 25 loaded, it shows "25 Lists Loaded"
	 * and hides the button. With total 25 and 10 loaded, it shows the button. A total of 0 with
	 * lists already loaded hides both. A total of 0 with no lists matches the first case and shows
	 * "0 Lists Loaded".
	 */
	private void updateListFooter() {
		Button loadMoreButton = (Button)findViewById(R.id.load_items_button);
		TextView listsLoadedTextView = (TextView)findViewById(R.id.load_more_status);
		// Clears any earlier message before a state is chosen.
		listsLoadedTextView.setText("");
		
		if(totalListCount == lists.size()) {
			listsLoadedTextView.setText(String.format("%s Lists Loaded", Integer.toString(lists.size())));
			listsLoadedTextView.setVisibility(View.VISIBLE);
			loadMoreButton.setVisibility(View.GONE);
		} else if(totalListCount == 0) {
			listsLoadedTextView.setVisibility(View.GONE);
			loadMoreButton.setVisibility(View.GONE);
		} else {
			listsLoadedTextView.setVisibility(View.GONE);
			loadMoreButton.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Binds each MailingList to a row that shows its name, its member count through
     * Util.commaFormatter, and five star images drawn from getListRating.
     */
    private class ListAdapter extends ArrayAdapter<MailingList> {
    	  private List<MailingList> lists;
    	  private int listItemId;

        public ListAdapter(Context context, int textViewResourceId, List<MailingList> objects) {
              super(context, textViewResourceId, objects);
              lists = objects;
              listItemId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                
                // A recycled row is reused, and a new one is inflated only when none is given.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(listItemId, null);
                }

                MailingList list = lists.get(position);

                  TextView titleTextView = (TextView) v.findViewById(R.id.title);
                  titleTextView.setText(list.getName());
                  
                  TextView subtitleTextView = (TextView) v.findViewById(R.id.count);
                  subtitleTextView.setText(Util.commaFormatter.format(list.getMemberCount()));
                  
                	List<ImageView> starImages = Arrays.asList(
                		(ImageView)v.findViewById(R.id.one),
                		(ImageView)v.findViewById(R.id.two),
                		(ImageView)v.findViewById(R.id.three),
                		(ImageView)v.findViewById(R.id.four),
                		(ImageView)v.findViewById(R.id.five)
                	);
                	
                	double starRating = list.getListRating();
                	// A recycled row still shows the stars of its earlier list, so all start empty.
                	for (ImageView imageView : starImages) imageView.setImageResource(R.drawable.star_empty);
                	// Fills stars left to right. Rating 3.5 gives three full stars (3.5, 2.5, 1.5
                	// are each at least 1), then a half star at 0.5; the fifth star sees -0.5, is
                	// skipped, and stays empty. Rating 2.3 gives two full stars, then 0.3 breaks
                	// the loop.
                	for (ImageView imageView : starImages) {
                		if(starRating > 0) {
                    	if(starRating >= 1) {
                				imageView.setImageResource(R.drawable.star_full);
                			} else if(starRating >= 0.5) {
                				imageView.setImageResource(R.drawable.star_half);
                			} else {
                				break;
                			}
                    	starRating = starRating - 1;
                		}
                	}

                return v;
        }

    }
}
