/*
 * Builds the top-level tabbed screen, with ChatterActivity, ReportsActivity and ListsActivity as
 * tab contents, each launched from its own intent. A tab-change listener calls updateTabColors so
 * the selected tab gets its own background and text style. The options menu opens the subscribe,
 * accounts, passcode, rewards and more screens. Accounts and passcode are started for a result,
 * and a RESULT_FIRST_USER result closes this activity. When it finishes, onDestroy locks the app
 * and flags data for reload through Util.
 */
package com.meltetec;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.meltetec.util.Util;

public class MainActivity extends TabActivity {
    /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.main);
    
    Resources res = getResources(); // Resource object to get Drawables
    TabHost tabHost = getTabHost();  // The activity TabHost
    TabHost.TabSpec spec;  // Resusable TabSpec for each tab
    Intent intent;  // Reusable Intent for each tab

    // Create an Intent to launch an Activity for the tab (to be reused)
    intent = new Intent().setClass(this, ChatterActivity.class);

    // Initialize a TabSpec for each tab and add it to the TabHost
    spec = tabHost.newTabSpec("chatter").setIndicator("Chatter", res.getDrawable(R.drawable.ic_tab_chatter)).setContent(intent);
    tabHost.addTab(spec);

    // Do the same for the other tabs
    intent = new Intent().setClass(this, ReportsActivity.class);
    spec = tabHost.newTabSpec("reports").setIndicator("Reports", res.getDrawable(R.drawable.ic_tab_reports)).setContent(intent);
    tabHost.addTab(spec);

    intent = new Intent().setClass(this, ListsActivity.class);
    spec = tabHost.newTabSpec("lists").setIndicator("Lists", res.getDrawable(R.drawable.ic_tab_lists)).setContent(intent);
    tabHost.addTab(spec);

    // Tab selection from here on repaints the tab colours.
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			public void onTabChanged(String tabId) {
				MainActivity.this.updateTabColors();
			}
		});
    
    tabHost.getTabWidget().setStripEnabled(false);
    // The listener was registered after the tabs were added, so the initial selection needs this
    // direct call.
    updateTabColors();
  }

	@Override
  public void onDestroy() {
      super.onDestroy();
      
      // only when this activity itself is finishing
      if(isFinishing()) {
          Util.lockApp();
          Util.setShouldReloadData();
      }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * First resets every tab to primary_color and TabText, then restyles only the current tab. The
   * second pass must come after the first, or the reset would overwrite the highlight.
   */
  public void updateTabColors() {
  	TabHost th = getTabHost();
  	TabWidget tw = th.getTabWidget();
  	
  	for(int i = 0; i < tw.getChildCount(); i++) {
  		tw.getChildAt(i).setBackgroundResource(R.color.primary_color);
  		TextView tv = (TextView) tw.getChildAt(i).findViewById(android.R.id.title);
  		tv.setTextAppearance(getApplicationContext(), R.style.TabText);
  	}

		tw.getChildAt(th.getCurrentTab()).setBackgroundResource(R.drawable.tab_background_selected);
		TextView tv = (TextView) tw.getChildAt(th.getCurrentTab()).findViewById(android.R.id.title);
		tv.setTextAppearance(getApplicationContext(), R.style.CurrentTabText);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	// Any child returning RESULT_FIRST_USER closes the tab host, whatever its request code.
  	// Accounts and passcode both use code 1.
  	if(resultCode == RESULT_FIRST_USER) {
  		finish();
  	}
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu, menu);
      // Returning true lets the inflated menu be shown.
      return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
          case R.id.subscribe_item:
        	  FlurryAgent.logEvent("subscribe_from_main_menu");
        	  Intent intent = new Intent(MainActivity.this, SelectListActivity.class);
        	  // Tells SelectListActivity it was opened as a modal from this menu.
        	  intent.putExtra("modal", true);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.hold);
            break;
          case R.id.accounts_item:
              startActivityForResult(new Intent(MainActivity.this, AccountsActivity.class), 1);
              overridePendingTransition(R.anim.push_up_in, R.anim.hold);
              break;
          case R.id.passcode_item:
              startActivityForResult(new Intent(MainActivity.this, PasscodeSettingsActivity.class), 1);
              overridePendingTransition(R.anim.push_up_in, R.anim.hold);
              break;
          case R.id.rewards_item:
            startActivity(new Intent(MainActivity.this, RewardsActivity.class));
            overridePendingTransition(R.anim.push_up_in, R.anim.hold);
            break;
          case R.id.mailchimp_item:
              startActivity(new Intent(MainActivity.this, MoreActivity.class));
              overridePendingTransition(R.anim.push_up_in, R.anim.hold);
              break;
      }
      // Returns true for every item, including ids the switch does not handle.
      return true;
  }

}
