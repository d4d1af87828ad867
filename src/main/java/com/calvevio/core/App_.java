/*
 * The concrete App with its beans wired in. getInstance_ builds one instance per process on the
 * application context and fills config, election and job from their own factories. runJob is
 * overridden so that the job body runs as a task on BackgroundExecutor instead of on the caller's
 * thread.
 */
package com.calvevio.core;

import android.content.Context;

import com.calvevio.elections.MasterElection_;
import com.calvevio.jobs.AbstractJob;
import com.calvevio.stats.SendStatsToServer_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class App_
        extends App {

    private Context context_;
    /**
     * One shared instance per process, bound to the application context.
     */
    private static App_ instance_;

    private App_(Context context) {
        context_ = context;
    }

    public static App_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped out while init_ runs and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps this process-wide instance from holding on to an
            // activity passed in by a caller.
            instance_ = new App_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        config = Config_.getInstance_(context_);
        election = MasterElection_.getInstance_(context_);
        job = SendStatsToServer_.getInstance_(context_);
    }

    @Override
    void runJob(final AbstractJob job) {
        // Zero delay lets the task start as soon as the executor takes it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // App_.super.runJob reaches App's version, which does the work; calling runJob
                    // here would only queue the task again.
                    App_.super.runJob(job);
                } catch (Throwable e) {
                    // Anything App.runJob does not catch is passed to the default
                    // uncaught-exception handler, as if it had been thrown on this thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
