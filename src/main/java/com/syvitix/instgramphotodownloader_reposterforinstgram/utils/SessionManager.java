/*
 * Wraps the private "insta_save" SharedPreferences with getters and setters for two flags,
 * auto-download and first-open, each reading as true until it is written.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class SessionManager {

    private static final String AUTO_DOWNLOAD= "autoDownload";

    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and reused by every setter.
     */
    private SharedPreferences.Editor editor;

    private static final String PREF_NAME = "insta_save";

    public SessionManager(Context context) {

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
    }

    public void setAutoDownload(boolean value) {
        // commit writes synchronously and returns only after the value is stored.
        editor.putBoolean(AUTO_DOWNLOAD, value);

        // commit changes
        editor.commit();
    }

    public boolean getAutoDownload() {
        // Defaults to true, so auto-download stays on until something stores false.
        return sharedPreferences.getBoolean(AUTO_DOWNLOAD, true);
    }

    private static final String IS_FIRST_OPEN = "isFirstOpen";

    public void setIsFirstOpen(boolean value) {
        editor.putBoolean(IS_FIRST_OPEN, value);

        // commit changes
        editor.commit();
    }

    public boolean isFirstOpen() {
        return sharedPreferences.getBoolean(IS_FIRST_OPEN, true); // Its initialy set to true
    }
}
