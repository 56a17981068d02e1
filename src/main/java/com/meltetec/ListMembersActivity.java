/*
 * Shows the email addresses of a mailing list's members, loaded from the server page by page, and
 * also serves as the search results screen over members already loaded. The list, the loaded
 * members, the search hits, the server total and the page counter are static, so every instance of
 * this activity in the process shares them, and a search instance filters what a browsing instance
 * fetched. onResume fetches only when the intent asks for FORCE_RELOAD, which first resets the
 * shared state, and it filters when the intent is a search. fetchData appends each page to
 * members, and updateMembersFooter then shows either a load-more button or a loaded count; tapping
 * a row opens MemberDetailActivity.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.meltetec.model.ListMember;
import com.meltetec.model.MailingList;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMembersActivity extends BaseListActivity {
	/**
	 * This is the starting page size in the recent-only mode; fetchData grows it until memberCount
	 * % limit is at least this value.
	 */
	private static final int RECENT_SUBSCRIBERS_LIMIT = 25;

	public static final String FORCE_RELOAD = "force_reload_data";
	public static final String LOAD_RECENT = "only_load_recent_subs";

	//static vars
	private static MailingList list = null;
	private static List<ListMember> members = null;
	private static List<ListMember> filteredMembers = null;
	private static int totalMemberCount = 0;
	/**
	 * This is the index of the last page requested, where -1 means none, so the first
	 * pre-increment in fetchData asks for page 0.
	 */
	private static int memberPagesLoaded = -1;

	//local vars
	private ProgressDialog dialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lists_list);

		// A search intent carries no list: the search screen leaves the shared one as it is.
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			list = (MailingList)getIntent().getExtras().get("list");
		}

		// init footer
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before any adapter is set and is passed as not selectable, so a tap
		// on it does not open a member.
		getListView().addFooterView(vi.inflate(R.layout.list_members_footer, null), null, false);

		TextView membersLoadedTextView = (TextView)findViewById(R.id.load_more_status);
		Button loadMoreButton = (Button)findViewById(R.id.load_items_button);
		membersLoadedTextView.setVisibility(View.GONE);
		loadMoreButton.setVisibility(View.GONE);

		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Another page is loaded only while the server total exceeds the number held. After
				// a failed request members is null, and the button does nothing.
				if (members != null && totalMemberCount > members.size()) {
					fetchData();
				}
			}        
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 

	@Override
	public void onResume() {
		super.onResume();

		if(getIntent().getBooleanExtra(FORCE_RELOAD, false)) {
			// Clearing the flag in the intent keeps later resumes, such as coming back from a
			// member's details, from wiping and reloading the list.
			getIntent().putExtra(FORCE_RELOAD, false);
			resetData();
			fetchData();
		}
		else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			String query = getIntent().getStringExtra(SearchManager.QUERY);

			filter(query);
			setTitle("Search Results");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		List<ListMember> activeList;

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			activeList = filteredMembers;
		} else {
			activeList = members;
		}

		// Positions past the data, such as the footer, are ignored, and so is every tap after a
		// failed request.
		if (activeList != null && position < activeList.size()) {
			Intent intent = new Intent().setClass(this, MemberDetailActivity.class);            
			intent.putExtra("member", activeList.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	// private methods
	private void resetData() {
		// Resetting to -1 makes the next fetchData request page 0, and the new members list is
		// bound to a fresh adapter that the success callback notifies after it appends.
		memberPagesLoaded = -1;
		members = new ArrayList<ListMember>();
		//fresh start for UI
		this.setListAdapter(new MemberAdapter(this, R.layout.list_item, members));
	}

	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");

		if (apiKey != null) {
			dialog = ProgressDialog.show(this, "", "Loading", true);

			ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			params.put("id", list.getListId());

			boolean onlyLoadRecent = getIntent().getBooleanExtra(LOAD_RECENT, false);
			if(onlyLoadRecent) {
				int computedLimit = RECENT_SUBSCRIBERS_LIMIT;
				// For lists of more than 25 and fewer than 300 members, the size grows until the
				// remainder memberCount % limit reaches 25. With 100 members it climbs from 25 to
				// 34, where 100 % 34 is 32, and start becomes 100 / 34 = 2. With 400 members the
				// size stays at 25 and start is 16.
				if (list.getMemberCount() > computedLimit && list.getMemberCount() / computedLimit < 12) {
					while (list.getMemberCount() % computedLimit < RECENT_SUBSCRIBERS_LIMIT) {
						computedLimit++;
					}
				}

				int start = list.getMemberCount() / computedLimit;
				params.put("start", Integer.toString(start));
				params.put("limit", Integer.toString(computedLimit));
			}
			else {
				// Pages of 250 are requested in order: page 0 on the first call after resetData,
				// then 1, 2 and so on, once for each load-more tap.
				params.put("start", Integer.toString(++memberPagesLoaded));
				params.put("limit", "250");
			}

			cb.call("listMembers", params,  new JsonHttpResponseHandler() {
				public void onSuccess(JSONObject response) {
					try {dialog.dismiss();} catch (Exception e) {};

					Log.d("MailChimp", "RESPONSE IS: " + response);

					// A response that holds an error object leaves members and the total untouched
					// and only sets the empty message.
					if (response.optJSONObject("error") == null) {
						// '.optInt' returns 0 if the 'total' field is missing
						totalMemberCount = response.optInt("total");

						// A missing data array adds nothing, but the footer is still updated from
						// the new total.
						JSONArray membersJson = response.optJSONArray("data");
						if (membersJson != null) {
							for (int i = 0; i < membersJson.length(); i++) {
								JSONObject newMemberJson = membersJson.optJSONObject(i);
								ListMember newMember = new ListMember(newMemberJson);
								newMember.setListId(list.getListId());
								members.add(newMember);
							}
						}

						((MemberAdapter)getListAdapter()).notifyDataSetChanged();
						// The adapter from resetData wraps this same members list, so the notify
						// above shows the appended rows. With no members at all,
						// updateMembersFooter(false) changes nothing, and both footer views stay
						// hidden as onCreate left them.
						if(members.size()==0) {
							setEmptyMessage("Goose egg. Looks like this list doesn't have any members.");
							updateMembersFooter(false);
						} else {
							updateMembersFooter(true);
						}
					} else {
						setEmptyMessage("We're having trouble fetching your list members.");
					}
				}

				public void onFailure(Throwable e) {
					try {dialog.dismiss();} catch (Exception ex) {};

					members = null;
					Util.showAlert(ListMembersActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
				}
			});
		}
	}

	private void filter(String query) {
		filteredMembers = new ArrayList<ListMember>();
		// Before any members are loaded, or after a failed request, the search finds no one.
		if (members != null) {
			for (ListMember member: members) {
				// String.contains makes matching case-sensitive: the query "ann" finds "Joann" but
				// not "Ann". A member matches through the first name, the last name or the email,
				// and null fields are skipped.
				if ((member.getFirstName() != null && member.getFirstName().contains(query)) || (member.getLastName() != null && member.getLastName().contains(query)) || (member.getEmail() != null && member.getEmail().contains(query))) {
					filteredMembers.add(member);
				}
			}
		}
		// The results get their own adapter and list, so a search never changes the shared members
		// list.
		this.setListAdapter(new MemberAdapter(this, R.layout.list_item, filteredMembers));
	}

	private void updateMembersFooter(Boolean hasMembers){
		if(hasMembers) {
			Button loadMoreButton = (Button)findViewById(R.id.load_items_button);
			TextView membersLoadedTextView = (TextView)findViewById(R.id.load_more_status);
			boolean onlyLoadRecent = getIntent().getBooleanExtra(LOAD_RECENT, false);

			// The button shows while the server total differs from the count held and the
			// recent-only mode is off. With a total of 600 it stays after 250 and 500 members, and
			// after the third page the text reads "600 Members Loaded".
			if (totalMemberCount != members.size() && !onlyLoadRecent) {
				membersLoadedTextView.setVisibility(View.GONE);
				loadMoreButton.setVisibility(View.VISIBLE);
			} else {
				membersLoadedTextView.setText(String.format("%s Members Loaded", Integer.toString(members.size())));

				membersLoadedTextView.setVisibility(View.VISIBLE);
				loadMoreButton.setVisibility(View.GONE);
			}
		}
	}

	//list adapter
	private class MemberAdapter extends ArrayAdapter<ListMember> {
		private int listItemId;
		/**
		 * This field shadows the outer static members, so each adapter reads the list it was built
		 * with, which may be the search hits.
		 */
		private List<ListMember> members;

		public MemberAdapter(Context context, int listItemId, List<ListMember> members) {
			super(context, listItemId, members);
			this.members = members;
			this.listItemId = listItemId;
		}

		/**
		 * Each row shows only the member's email; a recycled convertView is reused, and otherwise
		 * the row is inflated from listItemId.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(listItemId, null);
			}

			ListMember member = members.get(index);
			TextView titleTextView = (TextView)view.findViewById(R.id.item_label);
			titleTextView.setText(member.getEmail());

			return view;
		}
	}

	//nav button listeners
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		// Back finishes the activity with the slide-down exit, and other keys return the
		// superclass result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_down_out);
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}
}
