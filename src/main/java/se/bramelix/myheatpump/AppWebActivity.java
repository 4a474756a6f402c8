/*
 * Shows the portal's web app in a full-screen WebView, signed in through the temporary user token
 * held in GlobalSettings, and exposes a WebAppInterface to its pages as the JavaScript object
 * "Android". Links on the portal's host load in place, and any other link goes to another app.
 * Back leaves for StartActivity instead of moving through the WebView's history.
 */
package se.bramelix.myheatpump;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
This class loads the MyHeatpump webapp from the portal.

onBackPressed sends back to start page
 */

public class AppWebActivity extends BaseAppCompatActivity {

    private static final String TAG = "AppWebActivity";
    /**
     * Stays null until onCreate runs; onBackPressed relies on onCreate having set it.
     */
    WebView _webview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // These layout flags let the content draw under the status bar, and they exist only from
        // API 19 (KITKAT) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_app_web);
        if (_webview == null)
        {
            Log.d(TAG, "Creating webview...");
            _webview = findViewById(R.id.app_webview);
            _webview.setWebChromeClient(new WebChromeClient());
            _webview.setWebViewClient(new WebViewClient());
        }

        _webview.getSettings().setJavaScriptEnabled(true);

        // Pages reach the methods of WebAppInterface as window.Android, which needs the JavaScript
        // setting enabled above.
        _webview.addJavascriptInterface(new WebAppInterface(AppWebActivity.this), "Android");


        // Replaces the plain WebViewClient set above, so the link handling below applies to every
        // load, including the first one.
        _webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the portal's own pages stay here, where they reach the Android interface
                if (URLUtil.isNetworkUrl(url) && Uri.parse(GlobalSettings.AppUrlBase).getHost().equals(Uri.parse(url).getHost())) {
                    return false;
                }

                // Other sites and non-web links (tel:, mailto: etc.) are handed to other apps
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens " + url);
                }

                return true;
            }
        });

        // The token travels in the query string, and the log line below prints only the path
        // without it.
        String url = GlobalSettings.AppUrlBase + "/Login/MyHeatPumpToken?token="+GlobalSettings.TempUserToken;
        Log.d(TAG,"Loading: "+GlobalSettings.AppUrlBase + "/Login/MyHeatPumpToken");
        _webview.loadUrl(url);
    }


    @Override
    public void onBackPressed() {
        Log.i(TAG, "Backing from WebView, stopping processing...");
        // Disables scripts so that the page cannot keep calling the Android interface while the
        // activity closes.
        _webview.getSettings().setJavaScriptEnabled(false);


        Intent shutdownFromWeb = new Intent(this, StartActivity.class);
        // CLEAR_TOP returns to an existing StartActivity in the task and finishes the activities
        // above it, rather than stacking a new one.
        shutdownFromWeb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shutdownFromWeb);
        finish();
    }



}
