/*
 * Persists the SDK's settings as key/value pairs in a private SharedPreferences file that is
 * opened once after injection. Every getter reads that file and every setter commits
 * synchronously, so values written before a restart are read back after it.
 */
package com.calvevio.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Keeps the API key, the API URL, the device UUID and the user's answer in the SDK's shared
 * preferences, so they survive a restart of the app.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Config {

    /**
     * A separate preferences file keeps these keys apart from the host app's own preferences.
     */
    private static final String PREFS_NAME = "com.calvevio.config";

    @RootContext
    Context context;

    private SharedPreferences prefs;

    /**
     * Must run after context is injected; Config_.init_ calls it right after setting context.
     * Until it runs, prefs is null and every other method fails.
     */
    @AfterInject
    public void initPreferences() {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getApiKey() {
        // Returns null until setApiKey stores a value; the URL and the UUID behave the same way.
        return prefs.getString("apiKey", null);
    }

    public void setApiKey(String apiKey) {
        // commit writes the value to storage before it returns, so the value is kept even if the
        // process ends right after.
        prefs.edit().putString("apiKey", apiKey).commit();
    }

    public String getApiUrl() {
        return prefs.getString("apiUrl", null);
    }

    public void setApiUrl(String apiUrl) {
        prefs.edit().putString("apiUrl", apiUrl).commit();
    }

    public String getDeviceUUID() {
        return prefs.getString("deviceUUID", null);
    }

    public void setDeviceUUID(String deviceUUID) {
        prefs.edit().putString("deviceUUID", deviceUUID).commit();
    }

    public boolean hasViewedTerms() {
        // Both flags default to false, so a fresh install counts as neither having seen nor agreed
        // to the terms.
        return prefs.getBoolean("viewedTerms", false);
    }

    public void setViewedTerms(boolean viewed) {
        prefs.edit().putBoolean("viewedTerms", viewed).commit();
    }

    public boolean hasAgreedToTerms() {
        return prefs.getBoolean("agreedToTerms", false);
    }

    /**
     * Only the agreement is stored here; the viewed flag is set separately through setViewedTerms.
     */
    public void agreeToTerms(boolean agree) {
        prefs.edit().putBoolean("agreedToTerms", agree).commit();
    }
}
