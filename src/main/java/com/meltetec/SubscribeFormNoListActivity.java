/*
 * Shows a subscription form for one mailing list passed in the launching intent, builds its rows
 * from that list's merge fields and interest groupings fetched through ChimpBot, and sends the
 * filled values as a listSubscribe call. On resume, if either collection is missing, two requests
 * run together under one progress dialog. Each success appends to its own list and rebuilds the
 * form, while either failure nulls both lists so a later resume loads again. Each row writes its
 * input straight back into the MergeField or InterestGroup it shows, through a text watcher,
 * dialogs or an address activity, and submitForm reads those model values directly. A successful
 * subscription clears the model values and rebuilds an empty form.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.InterestGroup;
import com.meltetec.model.MailingList;
import com.meltetec.model.MergeField;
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

/**
 * Holds the loaded form model in mergeVars and interestGroups. A null in either means not loaded
 * yet or cleared by a failed request, and onResume, submitForm and the callbacks all test that
 * null.
 */
public class SubscribeFormNoListActivity extends BaseActivity {
	private MailingList list = null;
	private List<MergeField> mergeVars;
	private List<InterestGroup> interestGroups;
	/**
	 * Merge field types that get a tappable label with a more icon instead of an inline text box;
	 * their values come from dialogs or the address screen.
	 */
	private static List<String> nonTextTypes = Arrays.asList(new String[] {"address", "date", "birthday", "dropdown", "radio"});
	/**
	 * One progress dialog shared by loading and submitting; each new request replaces the
	 * reference, and both load callbacks dismiss the same instance.
	 */
	private ProgressDialog dialog = null;
	@Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.subscribe_form_no_list);
      // The launching intent must carry the mailing list under "list"; its id is sent with every
      // request made here.
      list = (MailingList) getIntent().getExtras().get("list");
      Button submit = (Button) findViewById(R.id.submit_form);
      submit.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					submitForm();
				}
	 	  });
  }
	
	@Override
	public void onResume() {
			super.onResume();
      // Runs on first start and after a failed load, which nulls both lists; once both are set,
      // coming back to the screen keeps the values already entered.
      if (mergeVars == null || interestGroups == null) {
      	fetchData();
      }

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds every row from the current model after clearing it, so earlier input is lost; runs
	 * after each load response and after a successful subscription.
	 */
	private void setupForm() {
		initForm();
		setupMergeFormFields();
		setupInterestGroupFormFields();
	}
	
	private void initForm() {
		LinearLayout container = (LinearLayout) findViewById(R.id.form_container);
		// Removing the old rows first stops a rebuild from stacking a second copy of each row.
		container.removeAllViews();
		// Clear out field values
		for (MergeField merge : mergeVars) {
			merge.setStringValue(null);
			merge.setDateValue("");
			merge.setMapValue(null);
		}
		
		for (InterestGroup group : interestGroups) {
			group.clearValues();
		}
	}

	private void submitForm() {
		String apiKey = Util.getStringPref("current_api_key_key");
		
		// Without a stored API key, or while a failed load has left the lists empty, nothing is sent
		// and no dialog appears.
		if (apiKey != null && mergeVars != null && interestGroups != null) {
			dialog = ProgressDialog.show(SubscribeFormNoListActivity.this, "", 
          "Subscribing...", true);
		  ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			// double_optin and send_welcome are sent as the string "false" alongside the list id.
			params.put("id", list.getListId());
			params.put("double_optin", "false");
			params.put("send_welcome", "false");
			for (MergeField field : mergeVars) {
				// The EMAIL field goes to its own email_address parameter rather than into
				// merge_vars.
				if (field.getTag().equals("EMAIL")) {
					params.put("email_address", field.getStringValue());
				} else {
					// Checks go string, then date, then map, and only the first non-null one is
					// sent; a field with none of them is left out.
					if (field.getStringValue() != null) {
						params.put(String.format("merge_vars[%s]", field.getTag()), field.getStringValue());
					} else if (field.getDateValue() != null) {
						if (field.getType().equals("birthday")) {
							// Birthdays are sent in their friendly month-day form, other dates in
							// the parseable form.
							params.put(String.format("merge_vars[%s]", field.getTag()), field.getFriendlyBirthdayValue());
						} else {
							params.put(String.format("merge_vars[%s]", field.getTag()), field.getParseableDateValue());
						}
					} else if (field.getMapValue() != null) {
						Map<String, String> map = field.getMapValue();
						for (String key : map.keySet()) {
							// An address map expands to one parameter per key, e.g.
							// merge_vars[ADDR][city] for key city on a field tagged ADDR.
							params.put(String.format("merge_vars[%s][%s]", field.getTag(), key), map.get(key));
						}
					}
				}
			}

			// i counts only groups that have a value list, so GROUPINGS indexes stay contiguous:
			// if the first of three groups has null values, the other two are sent as 0 and 1.
			int i = 0;
			for (InterestGroup group : interestGroups) {
				if (group.getValues() != null) {
					List<String> selectedValues = new ArrayList<String>();
					for (String s : group.getValues()) {
						// Commas inside a choice are escaped because the choices are then joined
						// with commas: values "A, B" and "C" become "A\, B,C".
						selectedValues.add(s.replace(",", "\\,"));
					}
					params.put(String.format("merge_vars[GROUPINGS][%d][name]", i), group.getName());
				  params.put(String.format("merge_vars[GROUPINGS][%d][groups]", i), TextUtils.join(",", selectedValues));
				  i = i + 1;
				}
			}
			
			// The callbacks run after submitForm has returned; the progress dialog stays up until
			// one of them dismisses it.
			cb.call("listSubscribe", params, new AsyncHttpResponseHandler(){
				@Override
		    public void onSuccess(String response) {
					try {
						// Any exception from dismiss is ignored so the result is still shown.
						dialog.dismiss();
					} catch (Exception e) {
					}
					Log.d("MailChimp", "RESPONSE IS: " + response);
					// The call answers with the bare text true on success; any other body is
					// treated as an error.
					if (response.equals("true")) {
						Util.showAlert(SubscribeFormNoListActivity.this, "Success", "Subscription successful");
						// Rebuilding clears every value, leaving an empty form for the next
						// subscriber.
						setupForm();
					} else {
						try {
						  JSONObject jo = new JSONObject(response);
						  String error = jo.optString("error");
						  // Error text is cut at the first "<a" so link markup is not shown: "Bad
						  // address <a href=...>help</a>" shows as "Bad address ".
						  if (error.contains("<a")) {
						  	error = error.substring(0, error.indexOf("<a"));
						  }
							Util.showAlert(SubscribeFormNoListActivity.this, "Error", error);
						} catch (JSONException e) {
							Log.d("MailChimp", "FAIL TO PARSES!");
							// A body that is not a JSON object is shown as it came.
							Util.showAlert(SubscribeFormNoListActivity.this, "Error", response);
						}
					}
		    }
		    @Override
		    public void onFailure(Throwable t) {
	    		try {
						dialog.dismiss();
					} catch (Exception e) {
					}
		    	// A transport failure only closes the dialog and alerts; the entered values stay,
		    	// so the user can submit again.
		    	Util.showAlert(SubscribeFormNoListActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
		    }
			});
		}
	}
	
	private void setupMergeFormFields() {
		if (mergeVars != null) {
			LinearLayout container = (LinearLayout) findViewById(R.id.form_container);
			for (final MergeField field : mergeVars) {
				LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = vi.inflate(R.layout.subscribe_form_list_item, null);
		    // Each row's tag is its MergeField, which onActivityResult uses to find the row for an
		    // address result.
		    view.setTag(field);
		    final ImageView moreIcon = (ImageView) view.findViewById(R.id.more_icon);
		    final TextView valueTextView = (TextView) view.findViewById(R.id.item_value);
		    final TextView titleTextView = (TextView) view.findViewById(R.id.item_label);
		    
		    // Required fields are marked by a leading "* " on their label.
		    if (field.isRequired() == true ) {
		    	titleTextView.setText("* " + field.getName());
		    } else {
		    	titleTextView.setText(field.getName());
		    }
		    
		    final EditText valueEditText = (EditText) view.findViewById(R.id.item_input);
		    valueEditText.setHint(field.getName().toLowerCase());
		    valueEditText.setFocusable(true);
		    // Every edit writes the full text into the field's string value, which submitForm
		    // reads; the watcher is attached before setText below, so restoring a value writes the
		    // same text back.
		    TextWatcher tw = new TextWatcher () {  			
		      public void afterTextChanged (Editable s) {
		          field.setStringValue(s.toString());
		      }
		      public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
		      public void onTextChanged (CharSequence s, int start, int before, int count) {}
		    };			
		    valueEditText.addTextChangedListener(tw);
		    
		    // Non-text types hide the edit box and open a picker when the row is tapped; the
		    // picked value goes to the field and to valueTextView.
		    if (nonTextTypes.contains(field.getType()) == true) {
		    	valueTextView.setVisibility(View.VISIBLE);
		    	moreIcon.setVisibility(View.VISIBLE);
		    	valueEditText.setVisibility(View.GONE);
		    	
		    	view.setOnClickListener(new View.OnClickListener() {
	    			
						@Override
						public void onClick(View v) {
							if (nonTextTypes.contains(field.getType())) {
								if (field.getType().equals("radio") || field.getType().equals("dropdown")) {
						    	// Ask user to select one.
						    	showMergeFieldSingleSelect(field, valueTextView);
						    } else if (field.getType().equals("date")) {
						    	showMergeFieldDatePicker(field, valueTextView);
						    } else if (field.getType().equals("birthday")) {
						    	// Makes you enter a month and day.
						    	showMergeFieldBirthdayDialog(field, valueTextView);
						    } else if (field.getType().equals("address")) {
						    	// New activity to query addresses:
						    	showMergeAddressActivity(field);
						    }
							} 
						}
			    });
		    } else {
		    	valueTextView.setVisibility(View.GONE);
		    	moreIcon.setVisibility(View.GONE);
		    	valueEditText.setVisibility(View.VISIBLE);
		    } 
		    
		    String value;
		    // The label follows the same order as submitForm: string, then address map, then date,
		    // else a prompt such as "Set email address" for a field named Email Address.
		    if (field.getStringValue() != null) {
		    	value = field.getStringValue();
	    		// Only a string value is copied into the edit box; for non-text fields such as
	    		// radio the box is hidden anyway.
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
		    container.addView(view);
			}
		}
	}
	
	private void setupInterestGroupFormFields() {
		if (interestGroups != null) {
			LinearLayout container = (LinearLayout) findViewById(R.id.form_container);
			// Interest-group rows come after all merge rows and get no view tag; they always show
			// a label and more icon, never the edit box.
			for (final InterestGroup group : interestGroups) {
				LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = vi.inflate(R.layout.subscribe_form_list_item, null);
		    ImageView moreIcon = (ImageView) view.findViewById(R.id.more_icon);
		    moreIcon.setVisibility(View.VISIBLE);
		    
		    view.findViewById(R.id.item_input).setVisibility(View.GONE);
		    final TextView titleTextView = (TextView) view.findViewById(R.id.item_label);
		    titleTextView.setText(group.getName());
		    
		    final TextView valueTextView = (TextView) view.findViewById(R.id.item_value);
		    valueTextView.setVisibility(View.VISIBLE);
		    // Chosen values show joined by ", "; a null or empty list shows nothing.
		    if (group.getValues() != null && group.getValues().size() > 0) {
		    	valueTextView.setText(TextUtils.join(", ", group.getValues()));
		    } else {
		    	valueTextView.setText("");
		    }
		    
				view.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
						// checkboxes and hidden groupings allow several choices; every other type
						// allows one.
						if (group.getType().equals("checkboxes") || group.getType().equals("hidden")) {
							// Select multiple groups.
							showInterestGroupMultiSelect(group, valueTextView);
						} else {
							// Select one group.
							showInterestGroupSingleSelect(group, valueTextView);
						}
					}
			  });
		    container.addView(view);
			}
		}
	}
	
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");
		
		// Without a stored key nothing is requested and no dialog is shown, so the form stays
		// empty.
		if (apiKey != null) {
		  dialog = ProgressDialog.show(SubscribeFormNoListActivity.this, "", 
          "Loading", true);
			// Both requests start at once under the single dialog. Each creates its list before
			// sending, so both lists are non-null before either reply, and the first success
			// builds a form with only its own half until the second rebuilds it.
			loadMergeInfo(apiKey);
			loadInterestInfo(apiKey);
		}
	}

	private void loadMergeInfo(String apiKey) {
  	// Set before the request, so a resume while it is pending does not start another fetch.
  	mergeVars = new ArrayList<MergeField>();
	  ChimpBot cb = new ChimpBot(apiKey);
	  RequestParams params = new RequestParams();
	  params.put("id", list.getListId());
	  cb.call("listMergeVars", params, new JsonHttpResponseHandler(){
			@Override
		  public void onSuccess(JSONArray response) {
				try {
					// Both responses dismiss the same dialog, so it closes on the first reply,
					// success or failure.
					dialog.dismiss();
				} catch (Exception e) {
				}
				Log.d("MailChimp", "RESPONSE IS: " + response);
				// A failure of the other request has cleared both lists; onResume fetches them again.
				if (mergeVars == null) return;
				try {
			    // Parsing stops at the first malformed entry, keeping the fields parsed before it;
			    // the form is still built.
			    for(int i=0; i < response.length(); i++) {
			    	JSONObject mergeJson = response.getJSONObject(i);
			    	MergeField field = new MergeField(mergeJson);
			    	mergeVars.add(field);
			    }
			  } catch (JSONException e) {
				  Log.d("MailChimp", e.toString());
			  }
				if (mergeVars != null && interestGroups != null) {
					setupForm();
			  }
		  }
		  @Override
		  public void onFailure(Throwable t) {
	  		try {
					dialog.dismiss();
				} catch (Exception e) {
				}
	  		// Both lists are nulled, not only this one, so no later success builds a form from
	  		// them and submitForm sends nothing.
	  		mergeVars = null;
  		  interestGroups = null;
		  	Util.showAlert(SubscribeFormNoListActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
		  }
	  });
	}
	
	private void loadInterestInfo(String apiKey) {
  	interestGroups = new ArrayList<InterestGroup>();
	  ChimpBot cb = new ChimpBot(apiKey);
	  RequestParams params = new RequestParams();
	  params.put("id", list.getListId());
	  cb.call("listInterestGroupings", params, new JsonHttpResponseHandler(){
			@Override
		  public void onSuccess(JSONArray response) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
				Log.d("MailChimp", "RESPONSE IS: " + response);
				// A failure of the other request has cleared both lists; onResume fetches them again.
				if (interestGroups == null) return;
				try {
			    // Parsing stops at the first malformed grouping, keeping the groups parsed before
			    // it.
			    for(int i=0; i < response.length(); i++) {
			    	JSONObject groupJson = response.getJSONObject(i);
			    	InterestGroup group = new InterestGroup(groupJson);
			    	interestGroups.add(group);
			    }
			  } catch (JSONException e) {
				  Log.d("MailChimp", e.getStackTrace().toString());
			  }
				if (mergeVars != null && interestGroups != null) {
					setupForm();
			  }
		  }
		  @Override
		  public void onFailure(Throwable t) {
	  		try {
					dialog.dismiss();
				} catch (Exception e) {
				}
	  		mergeVars = null;
  		  interestGroups = null;
		  	Util.showAlert(SubscribeFormNoListActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
		  }
	  });
	}
	
	private void showMergeAddressActivity(MergeField merge) {
		// A failed load has cleared the lists that the rows still show.
		if (mergeVars == null) return;
		Intent intent = new Intent(SubscribeFormNoListActivity.this, AddressActivity.class);
		intent.putExtra("field", merge);
		// The request code is the field's position plus one, e.g. the third field uses 3;
		// onActivityResult subtracts one to get the field back.
		startActivityForResult(intent, mergeVars.indexOf(merge) + 1);
	}
	
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled or failed address screen, or a failed load meanwhile, leaves the field
      // unchanged.
      if (resultCode == RESULT_OK && mergeVars != null) {
      	// Set the map value for the merge var
      	// and show it in the matching form row
      	MergeField field = mergeVars.get(requestCode - 1);
      	// Every extra returned by the address screen becomes one map entry read with getString,
      	// and the whole map is handed to setMapValue.
      	Map<String, String> addressMap = new HashMap<String, String>();
      	for (String key : data.getExtras().keySet()) {
      		addressMap.put(key, data.getExtras().getString(key));
      	}
      	field.setMapValue(addressMap);
      	LinearLayout container = (LinearLayout) findViewById(R.id.form_container);
      	
      	// Rows are matched by tag. Merge rows precede the untagged interest-group rows, so the
      	// match is found and the loop breaks before it reaches a row whose tag is null.
      	for (int i = 0; i < container.getChildCount(); i += 1) {
      		View row = container.getChildAt(i);
      		MergeField rowField = (MergeField) row.getTag();
      		if (field.getTag().equals(rowField.getTag())) {
      			TextView valueTextView = (TextView) row.findViewById(R.id.item_value);
      			valueTextView.setText(field.getFriendlyAddressMapValue());
      			break;
      		}
      	}
      }
  }

	private void showMergeFieldBirthdayDialog(final MergeField field, final TextView valueTextView) {	
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.birthday, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeFormNoListActivity.this);
		builder.setTitle("Enter your Birthday");
		builder.setView(layout);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
							EditText birthdayEditText = (EditText) layout.findViewById(R.id.birthday);
							// Input is read as month and day separated by "/": "7/14" stores
							// "2000-7-14"; any other shape, empty text included, stores an empty
							// string.
							String[] dateParts = birthdayEditText.getText().toString().trim().split("/");
							if (dateParts.length == 2) {
								field.setDateValue(String.format("%s-%s-%s", "2000", dateParts[0], dateParts[1]));
							} else {
								field.setDateValue("");
							}
							// dialog here is the click's DialogInterface parameter, which hides
							// the progress dialog field.
							dialog.dismiss();
							valueTextView.setText(field.getFriendlyBirthdayValue());
           }
        });
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showMergeFieldDatePicker(final MergeField field, final TextView valueTextView) {
		Date currentDate = field.getDateValue();
		// A field with no date opens the picker on today's date.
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
				// DatePicker months count from zero, hence month+1: picking March gives month 2,
				// stored as 3.
				field.setDateValue(String.format("%d-%d-%d", year, month+1, day));
				valueTextView.setText(field.getFriendlyDateValue());
		   }
		};
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateListener, year, month, day);
		datePickerDialog.show();
	}
	
  private void showMergeFieldSingleSelect(final MergeField field, final TextView valueTextView) {
  	final CharSequence[] items = field.getOptions().toArray(new CharSequence[0]);
  	AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeFormNoListActivity.this);
  	builder.setTitle(field.getName());
  	// -1 leaves no item checked; a stored value missing from the options also gives -1 from
  	// indexOf.
  	int selected = -1;
  	if (field.getStringValue() != null) {
  		selected = field.getOptions().indexOf(field.getStringValue());
  	}
  	// A tap stores the option at once; Ok only closes the dialog and refreshes the label, so
  	// closing another way keeps the new value while the row still shows the old one.
  	builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int item) {
    	   	field.setStringValue(field.getOptions().get(item));
    	 }
  	});
  	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int id) {
         	dialog.dismiss();
         	valueTextView.setText(field.getStringValue());
         }
     });
  	
		final AlertDialog alert = builder.create();
		alert.show();
  }
  
  private void showInterestGroupSingleSelect(final InterestGroup group, final TextView valueTextView) {
  	final CharSequence[] items = group.getOptions().toArray(new CharSequence[0]);
  	
  	AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeFormNoListActivity.this);
  	builder.setTitle(group.getName());
  	int selected = -1;
  	// Expects getValues to return a list; its first entry is preselected.
  	if (group.getValues().size() > 0) {
  		selected = group.getOptions().indexOf(group.getValues().get(0));
  	}
  	builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int item) {
    	   	// The tapped option is passed to addValue straight away, before Ok is pressed.
    	   	group.addValue((String) items[item]);
    	 }
  	});
  	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int id) {
         	dialog.dismiss();
         	valueTextView.setText(TextUtils.join(", ", group.getValues()));
       }
   });
  	
		final AlertDialog alert = builder.create();
		alert.show();
  }
  
  private void showInterestGroupMultiSelect(final InterestGroup group, final TextView valueTextView) {
  	final CharSequence[] items = group.getOptions().toArray(new CharSequence[0]);
  
  	AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeFormNoListActivity.this);
  	builder.setTitle(group.getName());
		final boolean[] selectedItems = new boolean[group.getOptions().size()];
  	// Every stored value must be one of the options, since a -1 from indexOf is not a valid array
  	// index.
  	for (String selectedValue : group.getValues()) {
  		int index = group.getOptions().indexOf(selectedValue);
  		selectedItems[index] = true;
  	}
  	builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
      // Checks and unchecks edit the list returned by getValues directly as they happen; Ok only
      // refreshes the label.
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
          String value = group.getOptions().get(which);
          if (isChecked) {
          	group.getValues().add(value);
          } else {
          	group.getValues().remove(value);
          }
      }
  	});
  	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int id) {
       	dialog.dismiss();
       	valueTextView.setText(TextUtils.join(", ", group.getValues()));
      }
   });
	
		final AlertDialog alert = builder.create();
		alert.show();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the screen with the slide-right animation and consumes the key; every other key
    // goes to the base class.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
	
}
