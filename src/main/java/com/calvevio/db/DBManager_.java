/*
 * A process-wide DBManager built once on the application context; context is set before initHelper
 * so the helper is made with it. Host.restart clears instance_ to get a fresh one whose open count
 * is zero.
 */
package com.calvevio.db;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DBManager_
        extends DBManager {

    private Context context_;
    /**
     * One shared instance per process, so every caller shares the open count.
     */
    private static DBManager_ instance_;

    private DBManager_(Context context) {
        context_ = context;
    }

    public static DBManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DBManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        initHelper();
    }

}
