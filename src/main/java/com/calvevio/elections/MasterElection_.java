/*
 * Creates a fresh MasterElection on each call, sharing the repository from its factory and keeping
 * the given context as is; isMaster uses that context's package name.
 */
package com.calvevio.elections;

import android.content.Context;

import com.calvevio.appinfo.AppInfoRepository_;

public final class MasterElection_
        extends MasterElection {

    private Context context_;

    private MasterElection_(Context context) {
        context_ = context;
        init_();
    }

    public static MasterElection_ getInstance_(Context context) {
        return new MasterElection_(context);
    }

    private void init_() {
        repository = AppInfoRepository_.getInstance_(context_);
        context = context_;
    }

}
