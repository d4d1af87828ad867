/*
 * Builds a new ConfigureCore on each call and wires in the shared DBManager, so every instance
 * checks and creates the same database.
 */
package com.calvevio.core;

import android.content.Context;

import com.calvevio.db.DBManager_;

public final class ConfigureCore_
        extends ConfigureCore {

    private Context context_;

    private ConfigureCore_(Context context) {
        context_ = context;
        init_();
    }

    public static ConfigureCore_ getInstance_(Context context) {
        return new ConfigureCore_(context);
    }

    private void init_() {
        dbManager = DBManager_.getInstance_(context_);
    }

}
