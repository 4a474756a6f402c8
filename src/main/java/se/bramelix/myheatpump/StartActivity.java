/*
 * Shows the login form, prefilled from the saved username and password in GlobalSettings, and
 * offers three ways on: login, QR scan and box set-up. onLogin posts the typed credentials to the
 * platform's /Login endpoint through AsyncHttpRequest. On success the answer body becomes
 * GlobalSettings.TempUserToken and the credentials are saved before AppWebActivity starts. An HTTP
 * 401 answer shows the wrong-login message, and any other failure shows the no-connection message.
 * Both failures keep the user on this screen.
 */
package se.bramelix.myheatpump;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import se.bramelix.myheatpump.config.activity.ConfigActivity;
import se.bramelix.myheatpump.network.AsyncHttpRequest;

/*
The launcher and login screen. A successful login opens the portal (AppWebActivity) with the token.
 */

public class StartActivity extends BaseAppCompatActivity {

    private static final String TAG = "StartActivity";
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        username = findViewById(R.id.start_username);
        password = findViewById(R.id.start_password);
        username.setText(GlobalSettings.getUsername());
        password.setText(GlobalSettings.getPassword());
    }

    /** Log in button */
    public void onLogin(View view) {
        // The text is read once here and captured by the listener, so the credentials saved on
        // success are exactly the ones that were sent, even if the fields change while the request
        // is running.
        final String user = username.getText().toString();
        final String pass = password.getText().toString();

        new AsyncHttpRequest(GlobalSettings.platformApiUrl + "/Login", AsyncHttpRequest.Method.POST)
                .setListener(new AsyncHttpRequest.Listener() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "Logged in as " + user);
                        // The intent below carries no extras, so the token reaches the portal
                        // screen only through this shared static field.
                        GlobalSettings.TempUserToken = response;
                        GlobalSettings.setUsername(user);
                        GlobalSettings.setPassword(pass);
                        startActivity(new Intent(StartActivity.this, AppWebActivity.class));
                    }

                    @Override
                    public void onError(int responseCode, Exception e) {
                        Log.d(TAG, "Login failed: " + responseCode);
                        // Only 401 counts as wrong credentials; every other response code,
                        // including one reported when no connection was made at all, maps to the
                        // no-connection message.
                        int message = responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                ? R.string.error_wrong_login : R.string.error_no_internet_connection;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                })
                .execute(new Pair<>("username", user), new Pair<>("password", pass));
    }

    /** Scan QR code button */
    public void onScanQR(View view) {
        startActivity(new Intent(this, ScanQRActivity.class));
    }

    /** Box set-up button */
    public void onConfig(View view) {
        startActivity(new Intent(this, ConfigActivity.class));
    }
}
