/*
 * Stores the launch count and whether the rate dialog may still show in one private
 * SharedPreferences file, behind one instance per application context. Writes use apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write sees the new value.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launch count and rate-dialog flag, kept in the private "app_preferences" preferences.
 */
public class AppPreferences {

    private static final String PREF_NAME = "app_preferences";
    private static final String LAUNCH_COUNT = "launchCount";
    private static final String APP_RATE = "appRate";

    private static AppPreferences instance;
    private final Context appContext;
    private final SharedPreferences sharedPreferences;

    private AppPreferences(Context appContext) {
        this.appContext = appContext;
        sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        // The application context is kept rather than the caller's, so no activity is held. A new
        // instance is made only when that context changes, for example when a new Application
        // object is created.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppPreferences(appContext);
        }
        return instance;
    }

    public void incrementLaunchCount() {
        // The count starts at 0 when absent, so the first call stores 1 and the third call stores
        // 3.
        sharedPreferences.edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }

    public int getLaunchCount() {
        return sharedPreferences.getInt(LAUNCH_COUNT, 0);
    }

    public void resetLaunchCount() {
        sharedPreferences.edit().putInt(LAUNCH_COUNT, 0).apply();
    }

    // The rate dialog may show until the user rates the app.
    public boolean getAppRate() {
        return sharedPreferences.getBoolean(APP_RATE, true);
    }

    public void setAppRate(boolean value) {
        sharedPreferences.edit().putBoolean(APP_RATE, value).apply();
    }
}
