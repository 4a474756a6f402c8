/*
 * Holds app-wide mutable settings as static fields, and reads and writes the stored username, push
 * token and password in one private SharedPreferences file. The static fields last only as long as
 * the process, while the preference values persist. Each getter returns an empty string when its
 * key was never set. Each setter writes with apply(), which updates memory at once and writes to
 * disk in the background.
 */
package se.bramelix.myheatpump;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalSettings {

    public static String platformApiUrl = "https://platform.example/Api/v1";
    /**
     * Base for the portal pages. It is changed at runtime: ScanQRActivity changes it when the
     * stage QR code is read, and AppWebActivity compares link hosts against it.
     */
    public static String AppUrlBase = "https://portal.example";
    public static boolean TemporaryInstallerMode = false;
    public static String AppUrlInstaller = "/MyHeatPumpRetailer/Index?jsonData=";
    public static String AppUrlUser = "/MyHeatPump/Index?jsonData=";
    /**
     * Set to the scanned QR JSON just before WebActivity starts.
     */
    public static String TempQrJson = "unset_from_app";
    public static String TempUserToken = "";
    public static long Temporary_lastAppVersionCheck = 0;

    public static final String STORAGE_FILE = "bramelix";
    public static final String USERNAME = "username";
    public static final String PUSHTOKEN = "pushToken";
    public static final String PASSWORD = "password";



    public static String getUsername() {

        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getString(USERNAME, "");
    }
    public static void setUsername(String username) {
        SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, username);
        editor.apply();
    }


    public static String getPushToken() {

        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PUSHTOKEN, "");
    }
    public static void setPushToken(String token) {
        SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PUSHTOKEN, token);
        editor.apply();
    }


    public static String getPassword() {

        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PASSWORD, "");
    }
    public static void setPassword(String password) {
        SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }
}
