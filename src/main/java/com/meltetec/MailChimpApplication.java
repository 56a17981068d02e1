package com.meltetec;

import android.app.Application;
import android.util.Log;

import com.meltetec.util.Util;

public class MailChimpApplication extends Application {	
    /**
     * This is the base class for maintaining global application state. 
     * You can provide your own implementation by creating a subclass 
     * and specifying the fully-qualified name of this subclass as the 
     * "android:name" attribute in your AndroidManifest.xml's <application> tag. 
     * The Application class, or your subclass of the Application class, is 
     * instantiated before any other class when the process for your application/package 
     * is created.
     */
	
  @Override
  public void onCreate() {
  	super.onCreate();

  	Log.d("MAILCHIMP", "Starting Up...");

    // Set before anything else runs in the process.
    Util.appContext = getBaseContext();
    
  	String apiKey = Util.getStringPref("current_api_key_key");
  	// With no stored key there is no account, so no account info is requested.
  	if(apiKey != null) {
  		Util.getAccountInfo(apiKey);
  	}
  }
}
