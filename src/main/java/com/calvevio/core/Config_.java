/*
 * A process-wide Config: getInstance_ builds it once on the application context, injects that
 * context and opens the preferences file. Later calls return the same instance, whatever context
 * they pass.
 */
package com.calvevio.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Config_
        extends Config {

    private Context context_;
    /**
     * One shared instance per process, bound to the application context.
     */
    private static Config_ instance_;

    private Config_(Context context) {
        context_ = context;
    }

    public static Config_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Config_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // context must be set before initPreferences, which uses it to open the preferences file.
        context = context_;
        initPreferences();
    }

}
