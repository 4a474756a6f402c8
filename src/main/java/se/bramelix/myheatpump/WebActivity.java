/*
 * Opens the portal page for the last scanned QR code in a WebView with JavaScript enabled. The URL
 * is AppUrlBase, then the installer or user path chosen by TemporaryInstallerMode, then the QR
 * JSON percent-encoded by Uri.encode; for example {"serial":"BX1001"} becomes
 * %7B%22serial%22%3A%22BX1001%22%7D.
 */
package se.bramelix.myheatpump;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
This class loads the portal page of a scanned QR code (GlobalSettings.TempQrJson).
 */

public class WebActivity extends BaseAppCompatActivity {

    private static final String TAG = "WebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_web);

        WebView webview = findViewById(R.id.app_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webview.setWebViewClient(new WebViewClient());

        String url = GlobalSettings.AppUrlBase
                + (GlobalSettings.TemporaryInstallerMode ? GlobalSettings.AppUrlInstaller : GlobalSettings.AppUrlUser)
                + Uri.encode(GlobalSettings.TempQrJson);
        Log.d(TAG, "Loading: " + url);
        webview.loadUrl(url);
    }
}
