/*
 * Keeps one process-wide AppInfoManager, created on the first getInstance_ call from the
 * application Context of whatever Context is passed in. Later calls return that same object and
 * ignore their argument.
 */
package com.calvevio.appinfo;

import android.content.Context;

import com.calvevio.db.DBManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppInfoManager_
    extends AppInfoManager
{

    private Context context_;
    private static AppInfoManager_ instance_;

    public static AppInfoManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set to null while the object is built, and the
            // previous one is put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                .replaceNotifier(null);
            instance_ = new AppInfoManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private AppInfoManager_(Context context) {
        context_ = context;
    }

    private void init_() {
        dbManager = DBManager_.getInstance_(context_);
        appInfoRepository = AppInfoRepository_.getInstance_(context_);
        context = context_;
        // This must follow the context assignment, because initPackageManager reads context to get
        // the package manager.
        initPackageManager();
    }

}
