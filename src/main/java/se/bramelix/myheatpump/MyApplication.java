package se.bramelix.myheatpump;

import android.app.Application;
import android.content.Context;

/** The application; gives GlobalSettings a context for its stored settings. */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
