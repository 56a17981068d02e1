/*
 * List-screen counterpart of BaseActivity, with the same password check, background locking and
 * reload flag, and Flurry session calls in its lifecycle methods. It adds setEmptyMessage to set
 * the text shown while the list has no items.
 */
package com.meltetec;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.meltetec.util.Util;

public abstract class BaseListActivity extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setEmptyMessage(int resourceId) {
		setEmptyMessage(getString(resourceId));
	}

	/**
	 * The empty view is inflated and laid over the content only on the first call; later calls
	 * find it already attached to the list and just change its text, so repeated calls add no
	 * extra views.
	 */
	public void setEmptyMessage(String message) {

		ListView lv = getListView();
		TextView emptyView = (TextView) lv.getEmptyView();

		if(emptyView == null) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			emptyView = (TextView) vi.inflate(R.layout.empty_view, null);
			this.addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			lv.setEmptyView(emptyView);
		} 

		emptyView.setText(message);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Util.checkForPassword(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(Util.willApplicationEnterBackground()) {
			Util.lockApp();
			Util.setShouldReloadData();
		}
	}

	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
