/*
 * Gates the SDK's single job. init checks the stored consent in Config and then the master
 * election, asks the job whether it may be added, and only then hands it to runJob, which App_
 * runs on the background executor.
 */
package com.calvevio.core;

import com.calvevio.elections.MasterElection;
import com.calvevio.jobs.AbstractJob;
import com.calvevio.stats.SendStatsToServer;
import com.calvevio.util.Trace;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Runs the SDK's job once the user agreed, in the app that is the master.
 */
@EBean(scope = EBean.Scope.Singleton)
public class App {

    @Bean
    Config config;

    @Bean
    MasterElection election;

    @Bean(SendStatsToServer.class)
    AbstractJob job;

    /**
     * Starts the job in the background when the user agreed, this app is the master and the job
     * can be added.
     */
    public void init() {
        // Config is checked first, so an app without consent never queries the AppInfo table for
        // the election.
        if (!config.hasAgreedToTerms() || !election.isMaster()) {
            return;
        }
        if (job.canAdd()) {
            runJob(job);
        }
    }

    @Background
    void runJob(AbstractJob job) {
        try {
            // An Exception from the job is only logged; an Error is not caught here and goes on to
            // App_'s handler.
            job.execute();
        } catch (Exception e) {
            Trace.e("App.runJob(" + job.getClass().getSimpleName() + "): " + e.getMessage());
        }
    }
}
