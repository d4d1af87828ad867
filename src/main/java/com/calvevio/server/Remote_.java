/*
 * Keeps one Remote per process and fills in its dependencies from a Context. getInstance_ builds
 * it on the first call and returns that same object to every later caller.
 */
package com.calvevio.server;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calvevio.core.Config_;
import com.calvevio.stats.StatsRepository_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Remote_
        extends Remote {

    private Context context_;
    private static Remote_ instance_;

    private Remote_(Context context) {
        context_ = context;
    }

    public static Remote_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared while the instance is built and put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context means the singleton does not hold on to whichever
            // activity or service first asked for it.
            instance_ = new Remote_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        connectivityManager = ((ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE));
        builder = MessageBuilder_.getInstance_(context_);
        config = Config_.getInstance_(context_);
        repository = StatsRepository_.getInstance_(context_);
        // context is assigned before afterInject because determineUserAgent reads it.
        context = context_;
        afterInject();
    }

}
