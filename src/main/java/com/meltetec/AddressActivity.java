/*
 * Edits a postal address held by the MergeField that arrives in the launching Intent under FIELD.
 * The address is kept as a map with the keys addr1, addr2, city, state, zip and country. updateUI
 * copies the map into the form once on create, and updateMergeField copies the form back on save
 * and whenever a country is picked. Countries are shown by name but stored as two-letter codes,
 * translated through the two parallel lists by shared index. Save returns each map entry as a
 * String extra on a RESULT_OK Intent and closes the screen.
 */
package com.meltetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltetec.model.MergeField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressActivity extends BaseActivity {

	public static final String FIELD = "field";
	
	/**
	 * Parallel to COUNTRY_CODES: the name at index i belongs to the code at index i, e.g. "Canada"
	 * and "CA" both sit at 16. Both lists must be edited together with the same order and length,
	 * and since Arrays.asList gives fixed-size lists, add or remove would throw.
	 */
	public static final List<String> COUNTRY_NAMES = Arrays.asList(new String[] { "Albania", "Andorra", "Anguilla", "Argentina", "Australia", "Austria", "Bahamas", "Bangladesh", "Barbados", "Belarus", "Belgium", "Bermuda", "Bosnia and Herzegovina", "Botswana", "Brazil", "Bulgaria", "Canada", "Cayman Islands", "Chile", "China", "Colombia", "Costa Rica", "Croatia", "Cyprus", "Czech Republic", "Denmark", "Dominican Republic", "Ecuador", "Egypt", "El Salvador", "Estonia", "Faroe Islands", "Fiji", "Finland", "France", "Germany", "Ghana", "Gibraltar", "Greece", "Greenland", "Grenada", "Guatemala", "Guernsey", "Honduras", "Hong Kong", "Hungary", "Iceland", "India", "Indonesia", "Ireland", "Israel", "Italy", "Jamaica", "Japan", "Kenya", "Kuwait", "Latvia", "Lebanon", "Liechtenstein", "Lithuania", "Luxembourg", "Macedonia", "Malaysia", "Maldives", "Malta", "Mauritius", "Mexico", "Monaco", "Morocco", "Netherlands", "Netherlands Antilles", "New Zealand", "Nicaragua", "North Korea", "Norway", "Oman", "Pakistan", "Panama", "Papua New Guinea", "Peru", "Philippines", "Poland", "Portugal", "Republic of Moldova", "Romania", "Russia", "Saint Kitts and Nevis", "Saint Lucia", "San Marino", "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "South Korea", "South Korea", "Spain", "Sweden", "Switzerland","Taiwan", "Thailand", "Trinidad and Tobago", "Turkey", "Ukraine", "United Arab Emirates", "United Kingdom", "Uruguay", "USA", "Vatican City State (Holy See)", "Venezuela", "Vietnam", "Zimbabwe"});
	
	public static final List<String> COUNTRY_CODES = Arrays.asList(new String[] { "AL", "AD", "AI", "AR", "AU", "AT", "BS", "BD", "BB", "BY", "BE", "BM", "BA", "BW", "BR", "BG", "CA", "KY", "CL", "CN", "CO", "CR", "HR", "CY", "CZ", "DK", "DO", "EC", "EG", "SV", "EE", "FO", "FJ", "FI", "FR", "DE", "GH", "GI", "GR", "GL", "GD", "GT", "GG", "HN", "HK", "HU", "IS", "IN", "ID", "IE", "IL", "IT", "JM", "JP", "KE", "KW", "LV", "LB", "LI", "LT", "LU", "MK", "MY", "MV", "MT", "MU", "MX", "MC", "MA", "NL", "AN", "NZ", "NI", "KP", "NO", "OM", "PK", "PA", "PG", "PE", "PH", "PL", "PT", "MD", "RO", "RU", "KN", "LC", "SM", "SA", "CS", "SG", "SK", "SI", "ZA", "KR", "KR", "ES", "SE", "CH", "TW", "TH", "TT", "TR", "UA", "AE", "GB", "UY", "US", "VA", "VE", "VN", "ZW" });
	
	/**
	 * The MergeField's own map when it has one, otherwise a fresh empty map, so later reads and
	 * writes need no null checks.
	 */
	private Map<String, String> addressMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		
		// The launching Intent must carry extras holding a MergeField under FIELD; without them
		// this line throws before the layout is filled in.
		MergeField field = (MergeField) getIntent().getExtras().get(FIELD);
		addressMap = field.getMapValue();
		
		if(addressMap == null) {
			addressMap = new HashMap<String,String>();
		}
		
		updateUI();
		
		Button country = (Button) findViewById(R.id.country_button);
		country.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();				
			}
		});
		
		Button save = (Button) findViewById(R.id.submit_form);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				updateMergeField();
				
				Intent results = new Intent();
				// Each address part becomes its own extra, e.g. "city" mapped to "Paris"; parts
				// absent from the map are simply missing from the result.
				for(String key: addressMap.keySet()) {
					results.putExtra(key, addressMap.get(key));
				}
				
				setResult(RESULT_OK, results);
				finish();
			}
		});
	}

	/**
	 * Only keys present in the map overwrite the widgets; missing parts keep whatever the layout
	 * shows by default.
	 */
	private void updateUI() {
		EditText address1 = (EditText) findViewById(R.id.address1);
		EditText address2 = (EditText) findViewById(R.id.address2);
		EditText city = (EditText) findViewById(R.id.city);
		EditText zip = (EditText) findViewById(R.id.zip);
		EditText state = (EditText) findViewById(R.id.state);
		Button country = (Button) findViewById(R.id.country_button);
		
		
		if(addressMap.get("addr1") != null) {
			address1.setText(addressMap.get("addr1"));
		}
		if(addressMap.get("addr2") != null) {
			address2.setText(addressMap.get("addr2"));
		}
		if(addressMap.get("city") != null) {
			city.setText(addressMap.get("city"));
		}
		if(addressMap.get("state") != null) {
			state.setText(addressMap.get("state"));
		}
		if(addressMap.get("zip") != null) {
			zip.setText(addressMap.get("zip"));
		}
		// The map holds the country code, so the button shows the code, e.g. "US", until a name is
		// chosen in the dialog.
		if(addressMap.get("country") != null) {
			country.setText(addressMap.get("country"));
		}
	}
	
	/**
	 * Reads every field back into addressMap; it runs both on save and right after a country is
	 * picked, so the map is current either way.
	 */
	private void updateMergeField() {
		EditText address1 = (EditText) findViewById(R.id.address1);
		EditText address2 = (EditText) findViewById(R.id.address2);
		EditText city = (EditText) findViewById(R.id.city);
		EditText zip = (EditText) findViewById(R.id.zip);
		EditText state = (EditText) findViewById(R.id.state);
		Button country = (Button) findViewById(R.id.country_button);
		
		// A cleared field removes its part from the map, so the saved address no longer holds it.
		if(!TextUtils.isEmpty(address1.getText())) {
			addressMap.put("addr1", address1.getText().toString());
		} else {
			addressMap.remove("addr1");
		}
		if(!TextUtils.isEmpty(address2.getText())) {
			addressMap.put("addr2", address2.getText().toString());
		} else {
			addressMap.remove("addr2");
		}
		if(!TextUtils.isEmpty(city.getText())) {
			addressMap.put("city", city.getText().toString());
		} else {
			addressMap.remove("city");
		}
		if(!TextUtils.isEmpty(state.getText())) {
			addressMap.put("state", state.getText().toString());
		} else {
			addressMap.remove("state");
		}
		if(!TextUtils.isEmpty(zip.getText())) {
			addressMap.put("zip", zip.getText().toString());
		} else {
			addressMap.remove("zip");
		}
		// Country is stored as a code: the button's name is looked up in COUNTRY_NAMES and the
		// code at that index is saved. Text not found there gives -1 and leaves the stored country
		// unchanged.
		if(!TextUtils.isEmpty(country.getText())) {
			int index=COUNTRY_NAMES.indexOf(country.getText().toString());
			if(index >= 0) {
				addressMap.put("country", COUNTRY_CODES.get(index));
			}
		}
	}
	
	/**
	 * The preselected row comes from the stored code, or "US" when none is stored. For example
	 * "DE" sits at index 35 in COUNTRY_CODES, which checks "Germany", also at 35; an unknown code
	 * gives -1, so no row is checked.
	 */
	private void showCountryDialog() {
		String[] items = COUNTRY_NAMES.toArray(new String[]{});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a Country");
		
		int selected;
		
		if(addressMap.get("country") != null) {
			selected = COUNTRY_CODES.indexOf(addressMap.get("country"));
		} else {
			selected = COUNTRY_CODES.indexOf("US");
		}
		
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {		
		    	Button country = (Button) findViewById(R.id.country_button);
		    	// item indexes the items array built from COUNTRY_NAMES in the same order, so it
		    	// can be used on the list directly.
		    	country.setText(COUNTRY_NAMES.get(item));
		    	
		    	// since we've just changed the value, save it
		    	updateMergeField();
		    }
		});
		// Choosing a row already saves it, so Ok only has to close the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();						
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
