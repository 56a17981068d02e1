/*
 * Shows one list member's profile. The email comes from the intent at creation; then, on each
 * resume, two API calls run side by side. listMemberInfo fills the ListMember with rating,
 * subscribe date, region, email client, names and merge values. listMergeVars builds a
 * tag-to-MergeField map describing the list's fields. The two hasFetched flags record which
 * answers have arrived. updateUI runs after each answer: it fills the header once member info is
 * in, and adds the merge-field and interest-group tables only after both answers. One progress
 * dialog spans both requests.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.api.GravatarLoader;
import com.meltetec.model.ListMember;
import com.meltetec.model.MergeField;
import com.meltetec.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberDetailActivity extends BaseActivity {
	  /**
	   * The member "timestamp" must match this pattern. A mismatch throws inside onSuccess's try,
	   * so the region, client and merge fields parsed after it are left unset.
	   */
	  private static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	  private boolean hasFetchedMemberInfo = false;
	  private boolean hasFetchedMergeInfo = false;
	  
	  /**
	   * Passed in by the caller and filled in place by fetchMemberInfo, so updateUI reads the
	   * enriched object.
	   */
	  private ListMember member = null;
    /**
     * Built by fetchMergeInfo and keyed by merge tag. showMergeVarsAndGroups looks up the keys of
     * the member's merge values here.
     */
    private Map<String, MergeField> mergeVars = null;
	  private ProgressDialog dialog = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_profile);
        
        // The caller must supply the member under "member". Its email is shown at once, before any
        // request.
        member = (ListMember)getIntent().getExtras().get("member");

        TextView emailTextView = (TextView) findViewById(R.id.member_email);
        emailTextView.setText(member.getEmail());
        
        FlurryAgent.logEvent("view_member_detail");
    }
    
    @Override
    public void onResume() {
      super.onResume();

      // Runs on every resume, so returning to this screen requests both answers again.
      fetchData();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
    private void fetchData() {
    	
      String apiKey = Util.getStringPref("current_api_key_key");
    	
    	if(apiKey != null) {
    		// One dialog covers both requests. Whichever callback finishes second closes it, so
    		// both flags start over, and the dialog of an earlier fetch is closed here.
    		hasFetchedMemberInfo = false;
    		hasFetchedMergeInfo = false;
    		if (dialog != null) dialog.dismiss();
    		dialog = ProgressDialog.show(this, "", "Loading", true);

    		// The two answers may arrive in either order, which is why each success callback
    		// checks both flags before closing the dialog.
    		fetchMemberInfo(apiKey);
    		fetchMergeInfo(apiKey);
    	}
    }

	private void fetchMemberInfo(String apiKey) {
        ChimpBot cb = new ChimpBot(apiKey);
      	RequestParams params = new RequestParams();
  		params.put("id", member.getListId()); // list id
  		params.put("email_address", member.getEmail());

      cb.call("listMemberInfo", params, new JsonHttpResponseHandler() {

        public void onSuccess(JSONObject response) {
            
			Log.d("MailChimp", "RESPONSE IS: " + response);
			
			try {
				JSONArray data = response.optJSONArray("data");
				// A missing or empty "data" array throws here. The exception is only logged, and
				// the flag below is still set.
				JSONObject member_info = data.getJSONObject(0);
				
				// optDouble gives NaN when the rating is absent. NaN fails the "> 0" test in
				// updateUI, so no stars are set.
				member.setMemberRating(member_info.optDouble("member_rating"));
				member.setSubscribeDate(parseDateFormatter.parse(member_info.optString("timestamp")));
				
				JSONObject geo = member_info.optJSONObject("geo");
                if(geo != null) {
                    // getString throws when "region" is missing, which also skips the client and
                    // merge fields below.
                    member.setGeoRegion(geo.getString("region"));
                }
                
				JSONObject clients = member_info.optJSONObject("clients");
				if(clients != null) {
				    member.setEmailClient(clients.optString("name"));
				}
				
				JSONObject merges = member_info.optJSONObject("merges");
				if(merges != null) {
				    // An absent FNAME or LNAME leaves that name unset.
				    member.setFirstName(merges.optString("FNAME", null));
	                member.setLastName(merges.optString("LNAME", null));
	                // The whole merges object is kept, so showMergeVarsAndGroups can read the
	                // extra fields and GROUPINGS.
	                member.setMergeVars(merges);
				}
			} catch (Exception e) {
				Log.d("MailChimp", String.valueOf(e.getMessage()));
			}
			
			// Set even after a parse error, so updateUI still shows whatever fields were filled.
			hasFetchedMemberInfo = true;
			
			if(hasFetchedMemberInfo && hasFetchedMergeInfo) {
	            try{
		      	        	dialog.dismiss();
			    } catch(Exception e) {}
			}
			
			updateUI();
		}
		
		
			public void onFailure(Throwable t) {
			      try{		
			      	        	dialog.dismiss();
				  } catch(Exception e) {}
				  
			      Util.showAlert(MemberDetailActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
			}
        });
	}

	private void fetchMergeInfo(String apiKey) {
	  // A new map is stored before the request, and the callback fills that map.
	  mergeVars = new HashMap<String, MergeField>();
	  ChimpBot cb = new ChimpBot(apiKey);
	  RequestParams params = new RequestParams();
	  params.put("id", member.getListId()); // list id
	 
	  cb.call("listMergeVars", params, new JsonHttpResponseHandler() {
	  	
	  	public void onSuccess(JSONArray response) {
				Log.d("MailChimp", "RESPONSE IS: " + response);
				
  				for(int i = 0; i < response.length(); i++) {
  					MergeField mergeVar = new MergeField(response.optJSONObject(i));
  					// When two entries share a tag, the later one replaces the earlier.
  					mergeVars.put(mergeVar.getTag(), mergeVar);
  				}
  				
          hasFetchedMergeInfo = true;
          if(hasFetchedMemberInfo && hasFetchedMergeInfo) {
            try{
                      dialog.dismiss();
            } catch(Exception e) {}
          }
          
  				updateUI();
			}
			
			public void onFailure(Throwable t) {
    			Log.d("MailChimp", "Fetch Merge Info Failed");

          // hide the dialog
          try{
      	        	dialog.dismiss();
    	    } catch(Exception e) {}
    	    
          Util.showAlert(MemberDetailActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
			}
	  });
	}
    
    /**
     * Does nothing until member info has arrived. The merge and group tables wait for both
     * answers.
     */
    public void updateUI()
    {
    	if(hasFetchedMemberInfo) {
        	// populate the view
            ImageView avatarView = (ImageView)findViewById(R.id.avatar);
            // Loads the member's Gravatar image at size 200 into the avatar view.
            GravatarLoader.create(member.getEmail(), 200, avatarView);
          	
          	List<ImageView> starImages = Arrays.asList(
              		(ImageView)findViewById(R.id.one),
              		(ImageView)findViewById(R.id.two),
              		(ImageView)findViewById(R.id.three),
              		(ImageView)findViewById(R.id.four),
              		(ImageView)findViewById(R.id.five)
              );
        	
        	double starRating = member.getMemberRating();
        	// Rating 4.5 gives four full stars, and the fifth sees 0.5 and becomes a half star.
        	// Rating 2 gives two full stars; the third sees 0, is skipped, and keeps its layout
        	// image.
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

          TextView sinceTextView = (TextView)findViewById(R.id.member_since);
          sinceTextView.setText("Member Since " + member.getFriendlySubscribeDate());

          TextView nameTextView = (TextView)findViewById(R.id.name);
          nameTextView.setText(member.getFriendlyName());

          TextView locationTextView = (TextView)findViewById(R.id.location);
          locationTextView.setText(member.getFriendlyLocation());

          TextView clientTextView = (TextView)findViewById(R.id.client);
          clientTextView.setText(member.getFriendlyEmailClient());

          if(hasFetchedMergeInfo) {
              showMergeVarsAndGroups();
          }
        }
    }
    
    /**
     * Builds one row per non-empty additional merge value and one per non-empty interest grouping.
     * Each section header is shown only when its table gained rows.
     */
    private void showMergeVarsAndGroups() {
        TableLayout mergeTable = (TableLayout)findViewById(R.id.merge_table);
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        mergeTable.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mergeHeader = findViewById(R.id.merge_section_header);

        JSONObject memberMergeValues = member.getMergeVars();
        if(memberMergeValues != null) {
            int populatedMergeVars = 0;
            
            Iterator<?> keys = memberMergeValues.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                
                // only the additional merge vars are listed here, so skip
                // the name, email and groupings fields
                if(key.equalsIgnoreCase("FNAME") || key.equalsIgnoreCase("LNAME") || key.equalsIgnoreCase("GROUPINGS") || key.equalsIgnoreCase("EMAIL"))
                    continue;
                
                // Keys with no matching MergeField from listMergeVars add no row.
                MergeField mergeVar = mergeVars.get(key);
                
                if(mergeVar != null) {
                    String value = null;
                    
                    // An address value is a nested object. Its non-empty parts are collected and
                    // formatted by getFriendlyAddressMapValue; other types use optString, which
                    // gives "" when the key is absent.
                    if(mergeVar.getType().equals("address")) {
                        JSONObject mergeValue = memberMergeValues.optJSONObject(key);
                        if(mergeValue != null) {
                            Map<String, String> addressMap = new HashMap<String, String>();
                            Iterator<?> mergeValueKeys = mergeValue.keys();
                            
                            while(mergeValueKeys.hasNext()) {
                                String addressKey = (String)mergeValueKeys.next();
                                if(!TextUtils.isEmpty(mergeValue.optString(addressKey))) {
                                    addressMap.put(addressKey, mergeValue.optString(addressKey));
                                }
                            }
                            
                            mergeVar.setMapValue(addressMap);
                            value = mergeVar.getFriendlyAddressMapValue();
                        }
                     } else {
                    	 value = memberMergeValues.optString(key);
                     }

                    // Empty values add nothing. Each row is followed by a rule and counted for the
                    // header.
                    if(!TextUtils.isEmpty(value)) {
                          TableRow row = (TableRow)inflater.inflate(R.layout.member_profile_mergevar, null);
                          
                          TextView titleView = (TextView)row.findViewById(R.id.title);
                          titleView.setText(mergeVar.getName());
                          TextView textView = (TextView)row.findViewById(R.id.text);
                          textView.setText(value);
                          
                          mergeTable.addView(row);
                          
                          TableRow rule = (TableRow)inflater.inflate(R.layout.horizontal_rule, null);
                          mergeTable.addView(rule);
                          
                          populatedMergeVars++;
                    }
                }
            }
            
            if(populatedMergeVars > 0) {
                mergeHeader.setVisibility(View.VISIBLE);
            } else {
                mergeHeader.setVisibility(View.GONE);
            }
        
            TableLayout groupsTable = (TableLayout)findViewById(R.id.groups_table);
            groupsTable.removeAllViews();
            View groupsHeader = findViewById(R.id.groups_section_header);
            
            // When GROUPINGS is absent, the groups table stays empty and its header keeps its
            // current visibility.
            JSONArray interestGroups = memberMergeValues.optJSONArray("GROUPINGS");

            if(interestGroups != null) {
                int populatedGroups = 0;
                
                for(int i = 0; i < interestGroups.length(); i++) {
                    JSONObject group = interestGroups.optJSONObject(i);
                    
                    String groups = group.optString("groups");
                    String name = group.optString("name");
                    
                    // A grouping whose "groups" string is empty is skipped.
                    if(!TextUtils.isEmpty(groups)) {
                        TableRow row = (TableRow)inflater.inflate(R.layout.member_profile_mergevar, null);
                        
                        TextView titleView = (TextView)row.findViewById(R.id.title);
                        titleView.setText(name);
                        TextView textView = (TextView)row.findViewById(R.id.text);
                        textView.setText(groups);
                        
                        groupsTable.addView(row);
                        
                        TableRow rule = (TableRow)inflater.inflate(R.layout.horizontal_rule, null);
                        groupsTable.addView(rule);
                        
                        populatedGroups++;
                    }
                }
                
                if(populatedGroups > 0) {
                    groupsHeader.setVisibility(View.VISIBLE);
                } else {
                    groupsHeader.setVisibility(View.GONE);
                }
            }
        }
    }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the screen with the reverse push animation. All other keys get the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	finish();
    	overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
      return true;
    }
    
    return super.onKeyDown(keyCode, event);
  }
}
