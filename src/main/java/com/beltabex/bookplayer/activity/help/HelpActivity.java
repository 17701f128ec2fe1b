/*
 * Shows a help page from the app's assets in a WebView and overlays FontSizeView for text sizing.
 * The file name and optional anchor come from the launching intent on first start and from saved
 * state afterwards; onSaveInstanceState writes them back under the same keys. Once the page
 * finishes loading, HelpWebViewClient scrolls to the anchor through the page's navigateToHash
 * function, and HelpChromeClient copies the page title into the activity title.
 */
package com.beltabex.bookplayer.activity.help;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.util.EmailIntentBridge;
import com.beltabex.bookplayer.util.review.ReviewLauncher;

public class HelpActivity extends android.support.v7.app.ActionBarActivity {
	
	String helpFileName;
	String helpAnchor;
	
	WebView webView;
	FrameLayout contentFrame;

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
    	if (instance == null) {
    		helpFileName = this.getIntent().getStringExtra("helpFileName");
    		helpAnchor = this.getIntent().getStringExtra("helpAnchor");
    	} else {
    		helpFileName = instance.getString("helpFileName");
    		helpAnchor = instance.getString("helpAnchor");
    	}
    	setContentView(R.layout.help);
    	contentFrame = (FrameLayout) findViewById(R.id.helpMain);
		webView =  new WebView(this);
        webView.setWebChromeClient(new HelpChromeClient(this));
        contentFrame.addView(webView);
    	webView .setWebViewClient(new HelpWebViewClient(helpAnchor));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the font buttons, the anchor navigation and the two bridge
        // objects below to work.
        webSettings.setJavaScriptEnabled(true);
        // Scripts in the page reach these objects by the names EmailSender and GooglePlayAO.
        webView.addJavascriptInterface(new EmailIntentBridge(this), "EmailSender");
        webView.addJavascriptInterface(new ReviewLauncher(this), "GooglePlayAO");
    	webView.loadUrl("file:///android_asset/" + helpFileName);
    	
    	LinearLayout font = new LinearLayout(this);
    	FontSizeView fontSize = new FontSizeView(this);
    	fontSize.webView = webView;
    	// Left padding pushes the overlay to the right edge, since FontSizeView's width is its
    	// measuredHeight: with a 1080-pixel screen and measuredHeight 120, the padding is 960.
    	font.setPadding(getResources().getDisplayMetrics().widthPixels - fontSize.measuredHeight, 0, 0, 0);
    	// Added after the WebView, so the FrameLayout draws the buttons on top of the page.
    	contentFrame.addView(font);
    	font.addView(fontSize);
    	
    	android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	static class HelpChromeClient extends WebChromeClient {
		
		private final HelpActivity activity;
		
		public HelpChromeClient(HelpActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			activity.setTitle(title);
		}
	}
	
	static class HelpWebViewClient extends WebViewClient {
		
		private final String helpAnchor;
		
		public HelpWebViewClient(String helpAnchor) {
			this.helpAnchor = helpAnchor;
		}
		
		@Override
		public void onPageFinished(WebView view,  String url) {
			// Null or empty anchors skip navigation; "".equals(null) is false, so a null anchor
			// still reaches the second check.
			if (!"".equals(this.helpAnchor) && this.helpAnchor != null) {
				// escape the anchor so it stays a plain JavaScript string
				String anchor = this.helpAnchor.replace("\\", "\\\\").replace("'", "\\'");
				view.loadUrl("javascript:navigateToHash('" + anchor + "');");
			}
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          case android.R.id.home:
              finish();
              return true;
      }
      return super.onOptionsItemSelected(item);
	}
    
    @Override
	protected void onSaveInstanceState(Bundle instance) {
		super.onSaveInstanceState(instance);
		instance.putString("helpFileName", helpFileName);
		instance.putString("helpAnchor", helpAnchor);
	}
}
