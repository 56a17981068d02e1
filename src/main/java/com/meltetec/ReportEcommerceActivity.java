/*
 * Lists the ecommerce orders tied to the campaign passed in the intent, with their grand total.
 * onCreate installs an empty adapter, and each onResume calls fetchData, which requests
 * campaignEcommOrders through ChimpBot, builds an Order from each entry of the reply's "data"
 * array and swaps in a new adapter over them. The total sits above the list, and its table is
 * hidden when the total is zero. Back closes the screen with a push-down animation.
 */
package com.meltetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.api.ChimpBot;
import com.meltetec.model.Campaign;
import com.meltetec.model.Order;
import com.meltetec.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportEcommerceActivity extends BaseListActivity {
	/**
	 * Static, so it is shared with any other instance of this activity; it is set in onCreate and
	 * read by fetchData for the cid.
	 */
	private static Campaign campaign = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_ecommerce_list);
		
		campaign = (Campaign)this.getIntent().getExtras().get("campaign");
        setListAdapter(new OrdersAdapter(this, R.layout.ecommerce_list_item, new ArrayList<Order>()));
        
        FlurryAgent.logEvent("view_ecommerce");
	}
	
	public void onResume() {
		super.onResume();
		this.fetchData();
	}
	
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	 }
	 
	private void fetchData() {
		String apiKey = Util.getStringPref("current_api_key_key");
		if (apiKey != null) {
			// Each request closes its own dialog, also when a resume fetches again before it ends.
			final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading", true);
			ChimpBot cb = new ChimpBot(apiKey);
			RequestParams params = new RequestParams();
			params.put("cid", campaign.getCampaignId());
			// A new list is created on each fetch, and each request fills its own, so repeated
			// resumes don't pile up duplicate orders.
			final List<Order> orders = new ArrayList<Order>();
			cb.call("campaignEcommOrders", params, new JsonHttpResponseHandler() {
				public void onSuccess(JSONObject response) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// the dialog may already be gone
					}			
					Log.d("MailChimp", "RESPONSE IS: " + response);
					
					// optJSONArray gives null when "data" is missing or not an array; the
					// exception that data.length() then throws is caught below, leaving no orders
					// and a zero total.
					JSONArray data = response.optJSONArray("data");
	
					float grandTotal = 0;
					
					
					// An entry that fails to parse ends the loop; orders read before it stay in
					// the list and in the total.
					try {
						for (int i = 0; i < data.length(); i++) {
							Order order = new Order(data.getJSONObject(i));
							orders.add(order);
							grandTotal += order.getOrderAmount();
						}
					} catch (Exception e) {
						Log.d("MailChimp", e.toString());
					}
					// The empty message is set before the new adapter goes in, and only when
					// nothing was parsed.
					if (orders.size() == 0) setEmptyMessage("Bummer. We couldn't find any eCommerce orders for this campaign.");
					setListAdapter(new OrdersAdapter(ReportEcommerceActivity.this, R.layout.ecommerce_list_item, orders));
	 				TextView textview = (TextView)findViewById(R.id.ecommerce_grand_total);
					textview.setText(String.format("$%s", Util.currencyFormatter.format(grandTotal)));
					
					View table = findViewById(R.id.table);
					// Exact comparison with zero: no orders, or orders whose amounts sum to 0,
					// hide the total table. Amounts 12.5 and 7.5, for example, give 20, shown with
					// a leading $.
					if (grandTotal == 0) {
						table.setVisibility(View.GONE);
					} else {
						table.setVisibility(View.VISIBLE);
					}
					
	            }
				
				public void onFailure(Throwable e) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						// the dialog may already be gone
					}
					Util.showAlert(ReportEcommerceActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
	            }
			});
		}
	}
	
	/**
	 * Back finishes with the hold and push-down exit animation and reports the key as handled;
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		    overridePendingTransition(R.anim.hold, R.anim.push_down_out);
		    status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}
	
	/**
	 * Keeps its own reference to the list it is given, so getView reads the same orders the
	 * adapter counts.
	 */
	private class OrdersAdapter extends ArrayAdapter<Order> {
        private int listItemId;
        private List<Order> orders;

        public OrdersAdapter(Context context, int listViewResourceId, List<Order> orders) {
            super(context, listViewResourceId, orders);
            this.orders = orders;
            listItemId = listViewResourceId;
        }

        /**
         * Reuses convertView when the list supplies one and inflates the row otherwise; each row
         * shows amount and date as its title and the order's email below.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)ReportEcommerceActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(listItemId, null);
            }
        	
            Order order = orders.get(position);
            TextView title = null;
            title = (TextView) view.findViewById(R.id.title);
            title.setText(String.format("$%s on %s", Util.currencyFormatter.format(order.getOrderAmount()), order.getFriendlyDate()));
            title = (TextView) view.findViewById(R.id.subtitle);
            title.setText(order.getEmail());
            return view;
        }
    }
}
