/*
 * Creates a new AppInfoRepository on every getInstance_ call. It wires in the process-wide
 * AppInfoManager, a DBManager and the given Context, and rebind rewires all three for another
 * Context.
 */
package com.calvevio.appinfo;

import android.content.Context;

import com.calvevio.db.DBManager_;

public final class AppInfoRepository_
    extends AppInfoRepository
{

    private Context context_;

    private AppInfoRepository_(Context context) {
        context_ = context;
        init_();
    }

    public static AppInfoRepository_ getInstance_(Context context) {
        return new AppInfoRepository_(context);
    }

    private void init_() {
        appInfoManager = AppInfoManager_.getInstance_(context_);
        dbManager = DBManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
