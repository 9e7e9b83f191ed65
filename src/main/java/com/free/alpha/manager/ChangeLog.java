/*
 * Loads a remote change log page into a WebView and shows a horizontal progress dialog while the
 * page loads. The WebChromeClient feeds page progress into the dialog, showing it below 100
 * percent and dismissing it at 100, and onDestroy dismisses it as well. The screen is opened from
 * the FAQ, and its close button finishes the activity.
 */
package com.free.alpha.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ChangeLog extends Activity {
	ProgressDialog progressDialog;
    WebView mWebView; 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_log);
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");

        progressDialog.setIcon(R.drawable.m_folder_info_dark);
        // Progress values from onProgressChanged run from 0 to 100, which matches this maximum.
        progressDialog.setMax(100);
        mWebView = (WebView) findViewById(R.id.web_changelog);
  	  	mWebView.setWebViewClient(new HelloWebViewClient());
  	  	mWebView.loadUrl("http://changelog.example/changelog.html");
  	  	mWebView.setWebViewClient(new HelloWebViewClient());
  	  	mWebView.setWebChromeClient(new WebChromeClient() {
  	  		@Override
  			public void onProgressChanged(WebView view, int progress) {
  	  			progressDialog.setProgress(progress);
  				// show is called on every update below 100, which keeps the dialog up, and the
  				// title tracks the value: at 42 it reads "Loading... 42%".
  				if (progress < 100) {
  					progressDialog.show();
  					progressDialog.setTitle("Loading... "+ progress +"%");
  				} 
  				if (progress == 100) {
  					progressDialog.dismiss();
  					progressDialog.setTitle("Done");
  				}
  			}
  	  		});
  	  	mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

			}
  	  	});
  	  	
  	  	
        Button btn_changelog_close = (Button) findViewById(R.id.btn_changelog_close);
		btn_changelog_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	finish();
			}
		});
     }

	@Override
	protected void onDestroy() {
		// A page still loading leaves the dialog showing; it goes with this screen.
		progressDialog.dismiss();
		super.onDestroy();
	}
	    
	  private class HelloWebViewClient extends WebViewClient {

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning true after loadUrl keeps a followed link inside this same WebView.
		        view.loadUrl(url);
		        return true;
		    }

		}
}
