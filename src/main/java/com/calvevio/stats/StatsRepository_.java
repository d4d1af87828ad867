/*
 * Builds a new StatsRepository on each call, with its own MessageBuilder and DBManager taken from
 * the given context; rebind swaps the context and rebuilds both. Each instance has its own state
 * cache.
 */
package com.calvevio.stats;

import android.content.Context;

import com.calvevio.db.DBManager_;
import com.calvevio.server.MessageBuilder_;

public final class StatsRepository_
        extends StatsRepository {

    private Context context_;

    private StatsRepository_(Context context) {
        context_ = context;
        init_();
    }

    public static StatsRepository_ getInstance_(Context context) {
        return new StatsRepository_(context);
    }

    private void init_() {
        builder = MessageBuilder_.getInstance_(context_);
        dbManager = DBManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
