/*
 * Shows the page named by the "url" extra in a WebView with JavaScript, built-in zoom and a wide
 * viewport, and keeps every followed link in that same view. The window's progress bar follows
 * loading. The title shows the URL while a page loads and the page's own title once it finishes.
 * Back steps through the WebView's history, and when there is none it closes with an animation
 * chosen by the "modal" extra.
 */
package com.meltetec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class BrowserActivity extends BaseActivity {

    final Activity activity = this;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; requesting one afterwards
		// throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		
		setContentView(R.layout.browser);
		
		final WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(getResources().getColor(R.color.tertiary_color));
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
        webView.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
		    	
		        // WebView progress runs from 0 to 100 while the window progress bar expects 0 to
		        // 10000, so 45 becomes 4500.
		        activity.setProgress(progress * 100);
		        if(progress == 100) {
		        	setProgressBarIndeterminateVisibility(false);
		        	setProgressBarVisibility(false);
		        }
		      }
		    });
		
		MCWebViewClient webViewClient = new MCWebViewClient();
		webView.setWebViewClient(webViewClient);
		
		String url = getIntent().getExtras().getString("url");
		webView.loadUrl(url);

		setTitle(url);		
	}
	
	private class MCWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
    		final WebView webView = (WebView) findViewById(R.id.web_view);
        	  activity.setTitle(webView.getTitle()); 
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	activity.setTitle(url); 
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Toast.makeText(activity, "Trouble loading URL: " + description, Toast.LENGTH_SHORT).show();
        }

   }


	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    boolean bolReturn = true;
	    
		WebView webView = (WebView) findViewById(R.id.web_view);
		
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();
	    } else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
	    	finish();
			// getBoolean gives false when "modal" is absent, so such screens leave by sliding
			// right; modal ones slide down as AccountsActivity does.
			if(getIntent().getExtras().getBoolean("modal")) {
				overridePendingTransition(R.anim.hold, R.anim.push_down_out);
			} else {
				overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
	    } else {
	    	bolReturn = super.onKeyDown(keyCode, event);   
	    }
	    
	    return(bolReturn);
	}
}
