/*
 * Shows a fixed list of "more" options loaded from a string-array resource and acts on taps by
 * list position. Privacy policy and newsletter taps open BrowserActivity with a "url" extra, while
 * the support tap builds an email send intent shown through a chooser. Each tap logs a Flurry
 * event first, and the back key closes the screen with a slide-down animation.
 */
package com.meltetec;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

// Basic List of static elements
public class MoreActivity extends BaseListActivity {	
	/**
	 * These positions must match the order of entries in R.array.more_items, since the click
	 * handler switches on the raw list position.
	 */
	public static final int PRIVACY_POLICY_ITEM = 0;
	public static final int EMAIL_SUPPORT_ITEM = 1;
	public static final int MOBILE_NEWSLETTER_ITEM = 2;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list);

        String[] more = getResources().getStringArray(R.array.more_items);

        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, R.id.item_label, more));

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        // Add on clicks
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Created once per listener and reused for both browser items; putExtra with the same
            // "url" key replaces the earlier value, so each tap opens the right page.
            Intent intent = new Intent().setClass(getApplicationContext(), BrowserActivity.class);
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions beyond the three constants fall through to default and do nothing.
                switch (position) {
                    case PRIVACY_POLICY_ITEM:
                    	FlurryAgent.logEvent("view_privacy_policy");
                        intent.putExtra("url", getString(R.string.privacy_url));
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    case EMAIL_SUPPORT_ITEM:
                    	FlurryAgent.logEvent("email_support");
                		Intent emailIntent = new Intent(Intent.ACTION_SEND);
                		emailIntent.setType("plain/text");
                		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                				"help@examplemail.example"
                		});
                		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                				"[Mobile] Help with ExampleMail for Android");
                		// The chooser lets the user pick which installed app sends the message.
                		startActivity(Intent.createChooser(emailIntent, "Send Message"));
                		break;
                    case MOBILE_NEWSLETTER_ITEM:
                    	FlurryAgent.logEvent("subscribe_to_mobilelab_list");
                        intent.putExtra("url", getString(R.string.newsletter_url));
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back finishes the activity and plays the hold/push-down exit animation instead of the
        // default one; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.push_down_out);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
