package se.bramelix.myheatpump.config.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.StartActivity;

/** Shows the old-school configuration guide in a web-view */
public class OldGuideActivity extends AppCompatActivity {

    private static final String TAG = "OldGuideActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_guide);


        Intent i = new Intent(this, StartActivity.class); // The activity to navigate back to

        // Header should in this case only show a close button, so that the user can exit the guide
        ImageButton back = findViewById(R.id.config_toolbar_back_button);
        ImageButton close = findViewById(R.id.config_toolbar_close_button);
        back.setVisibility(View.GONE);
        close.setOnClickListener(v -> {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        });


        // Configure web view

        WebView mWebView = findViewById(R.id.old_guide_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Returns to the start activity when the web view navigates to the portal
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // User is trying to quit the resetting guide and go to the portal
                if(url.equals("https://portal.example/")) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }

                return false;
            }
        });

        // Enter the old online config guide
        mWebView.loadUrl("https://setup.example");
    }
}
