/*
 * Shows the page named by the intent's "url" extra in a WebView built in code, after copying the
 * stored session cookie from Utils into the WebView's CookieManager so that the page loads within
 * that session. A WebChromeClient feeds load progress to the title-bar progress indicator, and a
 * WebViewClient keeps followed links inside the same view. Any exception during setup is logged
 * and no page is loaded. onDestroy detaches both clients and destroys the view.
 */
package com.peltato;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URL;

import org.apache.http.cookie.Cookie;

public class AuthenticatedWebView extends BaseActivity {

	private String mUrlString = "";
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.authenticatedwebview);
		
		initTopMenuButtons();

		Utils.isNetworkAvailable(this, true);
		
		LinearLayout webviewWrapper = (LinearLayout) findViewById(R.id.webview_wrapper);
		webView = new WebView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	webviewWrapper.addView(webView);
		
        // Enable javascript
    	webView.getSettings().setJavaScriptEnabled(true);
    	
		try {
			Cookie cookie = Utils.getSessionCookie(this, true);

			// CookieSyncManager.getInstance below throws IllegalStateException unless
			// createInstance has run first.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();

			if (cookie != null) {
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				String httpscheme = cookie.isSecure() ? "https" : "http";
				String url = String.format("%s://%s", httpscheme, cookie.getDomain());

				cookieManager.setCookie(url, cookieString);
		        CookieSyncManager.getInstance().sync();	
		    }
			
			// A missing extra gives null, so new URL throws MalformedURLException, which the catch
			// below logs, and the WebView stays blank.
			mUrlString = getIntent().getStringExtra("url");
		    
		    URL url = new URL(mUrlString);
		    
	        webView.setWebChromeClient(new WebChromeClient() {
	        	// Update the progress bar in the title on each new page load
	            public void onProgressChanged(WebView view, int progress) {
	                // WebView reports progress as 0 to 100, while Activity.setProgress expects 0
	                // to 10000, so 50 becomes 5000.
	                setProgress(progress * 100);
	            }
	        });
	        
	        webView.setWebViewClient(new WebViewClient()  {
	        	// Load any followed link inside this WebView
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true marks the URL as handled here, so navigation stays in this
                    // view rather than leaving it.
                    view.loadUrl(url);
                    return true;
                }
	    	});
	        	        
	        // Use the webView widget to display everything
	        webView.loadUrl(url.toString());
	        
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("DestinationSettgins", e.toString());		
		}
	}
	
	// Release the WebView and its clients so the activity is not leaked
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.freeMemory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }	
}
