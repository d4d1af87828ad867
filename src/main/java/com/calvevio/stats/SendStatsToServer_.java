/*
 * Builds a new SendStatsToServer on each call, wiring in Config, the process-wide Remote and the
 * context; rebind repeats that wiring for a new context.
 */
package com.calvevio.stats;

import android.content.Context;

import com.calvevio.core.Config_;
import com.calvevio.server.Remote_;

public final class SendStatsToServer_
        extends SendStatsToServer {

    private Context context_;

    private SendStatsToServer_(Context context) {
        context_ = context;
        init_();
    }

    public static SendStatsToServer_ getInstance_(Context context) {
        return new SendStatsToServer_(context);
    }

    private void init_() {
        config = Config_.getInstance_(context_);
        // Every job instance shares the same Remote singleton.
        server = Remote_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
