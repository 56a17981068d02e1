/*
 * Shows a subscribe form for one mailing list, passed in as the "list" intent extra, and sends the
 * filled form through ChimpBot as a "listSubscribe" call. On resume, if either field list is
 * missing, two concurrent requests fetch the list's merge fields and interest groupings. Each
 * request fills its own list and rebuilds a sectioned adapter, and a failure in either clears both
 * lists so the next resume fetches again. Tapping a row opens a dialog or AddressActivity for
 * non-text fields and interest groups, while text fields are edited inline through watchers set up
 * in the row adapter. Submit turns the stored values into request parameters and clears the form
 * on a "true" response.
 */
package com.meltetec;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.InterestGroup;
import com.meltetec.model.MailingList;
import com.meltetec.model.MergeField;
import com.meltetec.util.SeparatedListAdapter;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeFormActivity extends BaseListActivity {

	/**
	 * Merge field types that are not typed inline; the click handler opens a picker for them and
	 * the row adapter shows a read-only value with the "more" icon.
	 */
	private static List<String> nonTextTypes = Arrays.asList("address", "date", "birthday", "dropdown", "radio");
	/**
	 * Mailing list taken from the launching intent; its list id is sent with every request this
	 * screen makes.
	 */
	private MailingList list = null;
	/**
	 * Null means the fields must be fetched again; an empty list means a fetch is running or
	 * returned nothing.
	 */
	private List<MergeField> mergeVars;
	private List<InterestGroup> interestGroups;
	/**
	 * Shared by the loading and subscribing progress dialogs; every response callback dismisses
	 * whichever dialog it currently holds.
	 */
	private ProgressDialog dialog = null;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_form_list);
        
        // getExtras() is not checked, so this screen must always be started with a "list" extra.
        list = (MailingList)getIntent().getExtras().get("list");
        
        Button submit = (Button)findViewById(R.id.submit_form);
        submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitForm();
			}
		});
    }
	
	public void onResume() {
		super.onResume();
		
		// The load methods assign empty lists before their requests return, so a resume during
		// loading or after returning from AddressActivity only rebuilds the adapter instead of
		// fetching twice.
		if (mergeVars != null && interestGroups != null) {
			updateListAdapter();
		} else {
			fetchData();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * A new adapter is built on each call, so rows always reflect the current field values; an
	 * empty list leaves its section out entirely.
	 */
	private void updateListAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		if (mergeVars != null && mergeVars.size() > 0) {
			// The merge field section is headed by the list's own name.
			adapter.addSection(list.getName(), new MergeFieldAdapter(this, R.layout.subscribe_form_list_item, mergeVars));
		}
		
		if (interestGroups != null && interestGroups.size() > 0) {
			adapter.addSection("Interest Groups", new InterestGroupAdapter(this, R.layout.subscribe_form_list_item, interestGroups));
		}
		
		setListAdapter(adapter);
	}
	
	/**
	 * Called only after a successful subscribe; it clears every stored value and rebuilds the rows
	 * so the prompts show again.
	 */
	private void resetForm() {
		for (MergeField merge : mergeVars) {
			merge.setStringValue(null);
			merge.setDateValue("");
			merge.setMapValue(null);
		}
		
		for (InterestGroup group : interestGroups) {
			group.clearValues();
		}
		
		updateListAdapter();
	}
	
	private void submitForm() {
		// Without a stored API key, or while a failed load has left the lists empty, nothing is sent
		// and no dialog appears.
		String apiKey = Util.getStringPref("current_api_key_key");
		
		if (apiKey != null && mergeVars != null && interestGroups != null) {
			dialog = ProgressDialog.show(this, "", "Subscribing...", true);
			ChimpBot cb = new ChimpBot(apiKey);
			
			RequestParams params = new RequestParams();
			params.put("id", list.getListId());
			params.put("double_optin", "false");
			params.put("send_welcome", "false");
			
			// Each field contributes at most one kind of value, checked in the same order the row
			// adapter uses: string, then date, then address map. The EMAIL field is always sent as
			// email_address, even when its value is null.
			for (MergeField field : mergeVars) {
				if (field.getTag().equals("EMAIL")) {
					params.put("email_address", field.getStringValue());
				} else if (field.getStringValue() != null) {
					params.put(String.format("merge_vars[%s]", field.getTag()), field.getStringValue());
				} else if (field.getDateValue() != null) {
					if (field.getType().equals("birthday")) {
						params.put(String.format("merge_vars[%s]", field.getTag()), field.getFriendlyBirthdayValue());
					} else {
						params.put(String.format("merge_vars[%s]", field.getTag()), field.getParseableDateValue());
					}
				} else if (field.getMapValue() != null) {
					Map<String, String> map = field.getMapValue();
					for (String key : map.keySet()) {
						params.put(String.format("merge_vars[%s][%s]", field.getTag(), key), map.get(key));
					}
				}
			}
			
			// Counts only groups that are sent, so grouping indices stay contiguous even when some
			// groups have null values.
			int i = 0;
			for (InterestGroup group : interestGroups) {
				if (group.getValues() != null) {
					List<String> selectedValues = new ArrayList<String>();
					
					// Commas inside a group name must be escaped, since the groups are sent comma-separated
					for (String s : group.getValues()) {
						selectedValues.add(s.replace(",", "\\,"));
					}
					
					params.put(String.format("merge_vars[GROUPINGS][%d][name]", i), group.getName());
					// For example, values ["a", "b,c"] are sent as "a,b\,c".
					params.put(String.format("merge_vars[GROUPINGS][%d][groups]", i), TextUtils.join(",", selectedValues));
					i++;
				}
			}
			
			cb.call("listSubscribe", params, new AsyncHttpResponseHandler() {
				public void onSuccess(String response) {
					
					// Any exception from dismiss is ignored so the response is still handled.
					try {
						dialog.dismiss();
					} catch (Exception e) {
						
					}
					
					Log.d("MailChimp", "RESPONSE IS: " + response);
					// The response body is compared as plain text; any other body is shown to the
					// user as the error message.
					if (response.equals("true")) {
						Util.showAlert(SubscribeFormActivity.this, "Success", "Subscription successful");
						resetForm();
					} else {
						Util.showAlert(SubscribeFormActivity.this, "Error", response);
					}
				}
				
				public void onFailure(Throwable t) {
					try {
						dialog.dismiss();
					} catch (Exception e) {} 
					Util.showAlert(SubscribeFormActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
				}
			});
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		SeparatedListAdapter adapter = ((SeparatedListAdapter)getListAdapter());
		Object item = adapter.getItem(position);
		
		if (item instanceof MergeField) {
			MergeField merge = (MergeField)item;
			
			// Text-type fields are edited in the row's own EditText, so a tap on them does nothing
			// here.
			if (nonTextTypes.contains(merge.getType())) {
				if (merge.getType().equals("radio") || merge.getType().equals("dropdown")) {
					showMergeFieldSingleSelect(merge);
				} else if (merge.getType().equals("date")) {
					showMergeFieldDatePicker(merge);
				} else if (merge.getType().equals("birthday")) {
					showMergeFieldBirthdayDialog(merge);
				} else if (merge.getType().equals("address")) {
					showMergeAddressActivity(merge);
				}
			}
		} else if (item instanceof InterestGroup) {
			InterestGroup group = (InterestGroup)item;
			
			// Any group type other than "checkboxes" or "hidden" is treated as pick-one.
			if (group.getType().equals("checkboxes") || group.getType().equals("hidden")) {
				showInterestGroupMultiSelect(group);
			} else {
				showInterestGroupSingleSelect(group);
			}
		}
	}
	
	private void showMergeAddressActivity(MergeField merge) {
		// A failed load has cleared the lists that the rows still show.
		if (mergeVars == null) return;
		Intent intent = new Intent(this, AddressActivity.class);
		intent.putExtra("field", merge);
		
		// The request code identifies the merge field (offset by one) when the result comes back
		startActivityForResult(intent, mergeVars.indexOf(merge) + 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed load meanwhile has cleared the lists, and the result is dropped.
		if (resultCode == RESULT_OK && mergeVars != null) {
			// No adapter refresh is needed here, because onResume runs after this and rebuilds the
			// rows from the updated field.
			MergeField field = mergeVars.get(requestCode - 1);
			Map<String, String> addressMap = new HashMap<String, String>();
			// Every returned extra is copied as a string, so each key the address screen returns
			// becomes one address part in the map.
			for (String key : data.getExtras().keySet()) {
				addressMap.put(key, data.getExtras().getString(key));
			}
			
			field.setMapValue(addressMap);
		}
	}
	
	private void showMergeFieldBirthdayDialog(final MergeField merge) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.birthday, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter your Birthday");
		builder.setView(layout);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			    EditText birthdayEditText = (EditText)layout.findViewById(R.id.birthday);
			    // Input is split on "/" with the first part taken as the month, e.g. "3/14" is
			    // stored as "2000-3-14"; any other number of parts clears the date with an empty
			    // string.
			    String[] dateParts = birthdayEditText.getText().toString().trim().split("/");
			    // A birthday has no year, so a fixed placeholder year is used
			    if (dateParts.length == 2) {
			    	merge.setDateValue(String.format("%s-%s-%s", "2000", dateParts[0], dateParts[1]));
			    } else {
			    	merge.setDateValue("");
			    }
			    
				dialog.dismiss();
				((SeparatedListAdapter)getListAdapter()).notifyDataSetChanged();
		   }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showMergeFieldDatePicker(final MergeField merge) {
		Date currentDate = merge.getDateValue();
		// With no stored date the picker opens on today.
		if (currentDate == null) {
			currentDate = new Date();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, so index 2 with day 5 is stored as year-3-5.
				merge.setDateValue(String.format("%d-%d-%d", year, month + 1, day));

				((SeparatedListAdapter)getListAdapter()).notifyDataSetChanged();
			}
		};
		
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateListener, year, month, day);
		datePickerDialog.show();
	}
	
	private void showMergeFieldSingleSelect(final MergeField field) {
		String[] items = field.getOptions().toArray(new String[0]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format("Pick a %s", field.getName()));
		
		// -1 opens the list with nothing checked.
		int selected = -1;
		if (field.getStringValue() != null) {
			selected = field.getOptions().indexOf(field.getStringValue());
		}
		
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The choice is stored as soon as it is tapped; Ok only closes the dialog and
		    	// refreshes the rows.
		    	field.setStringValue(field.getOptions().get(item));
		    }
		});
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   dialog.dismiss();
			   ((SeparatedListAdapter)getListAdapter()).notifyDataSetChanged();
		   }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showInterestGroupSingleSelect(final InterestGroup group) {
		final String[] items = group.getOptions().toArray(new String[0]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format("Pick a %s", group.getName()));
		
		int selected = -1;
		// Only the first stored value is pre-checked, since this dialog allows one choice.
		if (group.getValues().size() > 0) {
			selected = group.getOptions().indexOf(group.getValues().get(0));
		}
		
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The choice is passed to addValue as it is tapped; Ok only closes the dialog and
		    	// refreshes the rows.
		    	group.addValue(items[item]);
		    }
		});
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   dialog.dismiss();
			   ((SeparatedListAdapter)getListAdapter()).notifyDataSetChanged();
		   }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showInterestGroupMultiSelect(final InterestGroup group) {

		String[] items = group.getOptions().toArray(new String[0]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format("Pick a %s", group.getName()));
		
		// Checked states are built from the stored values, by their positions in the option list.
		boolean[] selectedItems = new boolean[group.getOptions().size()];
		for (String selectedValue : group.getValues()) {
			int index = group.getOptions().indexOf(selectedValue);
			selectedItems[index] = true;
		}
		
		builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
		    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		    	String value = group.getOptions().get(which);
		    	if (isChecked) {
		    		// Edits are made directly on the list that getValues() returns, with no setter
		    		// call.
		    		group.getValues().add(value);
		    	} else {
		    		group.getValues().remove(value);
		    	}
		    }
		});
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   dialog.dismiss();
			   ((SeparatedListAdapter)getListAdapter()).notifyDataSetChanged();
		   }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");
		
		if (apiKey != null) {
			// Both requests share this one dialog, and whichever response arrives first dismisses
			// it, even while the other request is still pending.
			dialog = ProgressDialog.show(this, "", "Loading", true);
			loadMergeInfo(apiKey);
			loadInterestInfo(apiKey);
		}
	}
	
	private void loadMergeInfo(String apiKey) {
		// Assigned before the request so onResume and submitForm see a non-null list while
		// loading.
		mergeVars = new ArrayList<MergeField>();
		ChimpBot cb = new ChimpBot(apiKey);
		
		RequestParams params = new RequestParams();
		params.put("id", list.getListId());
		
		cb.call("listMergeVars", params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONArray response) {
				
				try {
					dialog.dismiss();
				} catch (Exception e) {
					
				}
				
				Log.d("MailChimp", "RESPONSE IS: " + response);
				// A failure of the other request has cleared both lists; onResume fetches them again.
				if (mergeVars == null) return;
				try {
					// A parse error stops the loop but keeps the fields added so far, and the
					// adapter is still rebuilt with them.
					for (int i = 0; i < response.length(); i++) {
						JSONObject mergeJson = response.getJSONObject(i);
						MergeField field = new MergeField(mergeJson);
						mergeVars.add(field);
					}
				} catch (JSONException e) {
					Log.d("MailChimp", e.toString());
				}
				
				updateListAdapter();
			}
			
			public void onFailure(Throwable t) {
				try {
					dialog.dismiss();
				} catch (Exception e) {} 
				// Both lists are cleared, not just this one, so the next onResume fetches both
				// again.
				mergeVars = null;
				interestGroups = null;
				
				Util.showAlert(SubscribeFormActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
			}
		});
	}
	
	private void loadInterestInfo(String apiKey) {
		// Assigned before the request, for the same reason as in loadMergeInfo.
		interestGroups = new ArrayList<InterestGroup>();
		ChimpBot cb = new ChimpBot(apiKey);
		
		RequestParams params = new RequestParams();
		params.put("id", list.getListId());
		
		cb.call("listInterestGroupings", params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONArray response) {
				
				try {
					dialog.dismiss();
				} catch (Exception e) {
					
				}
				
				Log.d("MailChimp", "RESPONSE IS: " + response);
				// A failure of the other request has cleared both lists; onResume fetches them again.
				if (interestGroups == null) return;
				try {
					// A parse error stops the loop but keeps the groups added so far, and the
					// adapter is still rebuilt with them.
					for (int i = 0; i < response.length(); i++) {
						JSONObject groupJson = response.getJSONObject(i);
						InterestGroup group = new InterestGroup(groupJson);
						interestGroups.add(group);
					}
				} catch (JSONException e) {
					Log.d("MailChimp", e.getStackTrace().toString());
				}
				
				updateListAdapter();
			}
			
			public void onFailure(Throwable t) {
				try {
					dialog.dismiss();
				} catch (Exception e) {} 
				// Clears both lists, matching loadMergeInfo, so the next onResume refetches
				// everything.
				mergeVars = null;
				interestGroups = null;
				
				Util.showAlert(SubscribeFormActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with a slide animation and returns true so the key is not handled
		// again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			return true;
		}
		
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Renders one row per merge field; text fields get a live EditText bound to their field, and
	 * other fields get a read-only summary.
	 */
	private class MergeFieldAdapter extends ArrayAdapter<MergeField> {
		private List<MergeField> mergeFields;
		private int listItemId;

		public MergeFieldAdapter(Context context, int listItemId, List<MergeField> mergeFields) {
			super(context, listItemId, mergeFields);
			
			this.mergeFields = mergeFields;
			
			this.listItemId = listItemId;
		}
	   
	    public View getView(int index, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(listItemId, null);
	        }
	            
	        final MergeField field = mergeFields.get(index);
	        	
            ImageView moreIcon = (ImageView)view.findViewById(R.id.more_icon);
            // Hidden by default and shown again below for non-text types, since recycled rows may
            // still have it visible.
            moreIcon.setVisibility(View.GONE);
	        
            TextView titleTextView = (TextView)view.findViewById(R.id.item_label);
	        titleTextView.setText(field.getName());
	        
	        TextView valueTextView = (TextView)view.findViewById(R.id.item_value);
	        
	        // A recycled view still carries the watcher of its previous field; detach it first
	        EditText valueEditText = (EditText)view.findViewById(R.id.item_input);
	        if (valueEditText.getTag() != null && valueEditText.getTag() instanceof TextWatcher) {
	        	valueEditText.removeTextChangedListener((TextWatcher)valueEditText.getTag());
	        }
	        
	        // Cleared while no watcher is attached; clearing after the new watcher was added would
	        // store "" in the field, and submitForm would send that empty string in place of a
	        // date or address value.
	        valueEditText.setText(null);
	        valueEditText.setHint(field.getName().toLowerCase());
	        valueEditText.setFocusable(true);
	        
	        TextWatcher tw = new TextWatcher() {
			    public void  afterTextChanged(Editable s) {
			    	field.setStringValue(s.toString());
			    }
			    
					public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void  onTextChanged(CharSequence s, int start, int before, int count) {}
			};
			
			// Stored in the tag so the next reuse of this view can detach it.
			valueEditText.setTag(tw);
			valueEditText.addTextChangedListener(tw);
			
			if (nonTextTypes.contains(field.getType())) {
				valueTextView.setVisibility(View.VISIBLE);
				moreIcon.setVisibility(View.VISIBLE);
				valueEditText.setVisibility(View.GONE);
			} else {
				valueTextView.setVisibility(View.GONE);
				valueEditText.setVisibility(View.VISIBLE);
			}
			
			String value;
			// Setting the text here fires the new watcher, which writes the same string back to
			// the field.
			if (field.getStringValue() != null) {
				value = field.getStringValue();
				valueEditText.setText(value);
			} else if (field.getMapValue() != null) {
				value = field.getFriendlyAddressMapValue();
			} else if (field.getDateValue() != null) {
				if (field.getType().equals("birthday")) {
					value = field.getFriendlyBirthdayValue();
				} else {
					value = field.getFriendlyDateValue();
				}
			} else {
				value = String.format("Set %s", field.getName().toLowerCase());
			}
			
            valueTextView.setText(value);

	        return view;
	    }
	}
	
	/**
	 * Renders one row per interest group, always as a read-only summary with the "more" icon,
	 * since groups are only changed through dialogs.
	 */
	private class InterestGroupAdapter extends ArrayAdapter<InterestGroup> {
		private List<InterestGroup> interestGroups;
		private int listItemId;

		public InterestGroupAdapter(Context context, int listItemId, List<InterestGroup> interestGroups) {
			super(context, listItemId, interestGroups);
			
			this.interestGroups = interestGroups;
			
			this.listItemId = listItemId;
		}
	   
	    public View getView(int index, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(listItemId, null);
	        }
	            
	        final InterestGroup interestGroup = interestGroups.get(index);
	        
            ImageView moreIcon = (ImageView)view.findViewById(R.id.more_icon);
            moreIcon.setVisibility(View.VISIBLE);
            
            EditText valueEditText = (EditText)view.findViewById(R.id.item_input);
            valueEditText.setVisibility(View.GONE);
            
            TextView titleTextView = (TextView)view.findViewById(R.id.item_label);
	        titleTextView.setText(interestGroup.getName());
	        
	        TextView valueTextView = (TextView)view.findViewById(R.id.item_value);
	        valueTextView.setVisibility(View.VISIBLE);
	        
	        // Selected values are shown comma-separated, e.g. "a, b"; a group with none shows a
	        // "Set <name>" prompt.
	        if (interestGroup.getValues() != null && interestGroup.getValues().size() > 0) {
	        	valueTextView.setText(TextUtils.join(", ", interestGroup.getValues()));
	        } else {
	        	valueTextView.setText(String.format("Set %s", interestGroup.getName().toLowerCase()));	
	        }

	        return view;
	    }
	}
}
