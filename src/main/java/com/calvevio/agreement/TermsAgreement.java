package com.calvevio.agreement;

import android.content.Context;

import com.calvevio.appinfo.AppInfoRepository;
import com.calvevio.core.Config;
import com.calvevio.elections.MasterElection;
import com.calvevio.elections.MasterElection_;
import com.calvevio.server.Remote;
import com.calvevio.util.Trace;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Stores the user's opt-in or opt-out response and keeps the
 * installed package information in line with it.
 */

@EBean
public class TermsAgreement {

    // Injections ================================================================================

    // The Telemetry Server proxy

    @Bean
    Remote server;

    @Bean
    Config config;

    @RootContext
    Context context;

    @Bean
    AppInfoRepository repository;

    // Methods ===================================================================================

    /**
     * Check if user has previously seen the terms of agreement.
     *
     * @return true if user has seen the screens prior to this method call
     */
    public boolean hasViewedTerms() {
        return config.hasViewedTerms();
    }

    /**
     * Sets whether the user has viewed the terms of agreement.
     *
     * @param viewed true if the user has seen the screens prior to this method call
     */
    public void setViewedTerms(boolean viewed) {
        config.setViewedTerms(viewed);
    }

    /**
     * Returns true if the user opted-in.
     *
     * @return true of the user opted in.
     */
    public boolean hasAgreedToTerms() {
        return config.hasAgreedToTerms();
    }

    /**
     * Set the opt-in flag and send the response to the server
     * @param agree true if opted in
     */
    public void agreeToTerms (boolean agree) {

        // Elect a new master if the user opted out

        if (hasChangedAgreement(agree)) {
            // This must run before config.agreeToTerms(). hasChangedAgreement() reads the stored
            // flag, and once the new answer is stored an opt-out would no longer count as a
            // change.
            electNewMaster();
        }

        // Store the opt-in flag

        config.agreeToTerms(agree);

        // Sends the accept opt-in flag to the server

        asyncSendAcceptResponseWithProfile(agree);

        // Update install package table

        insertOrDeleteAppInfo();
    }

    /**
     * Inserts or removes the app package from the install package DB.
     */
    public void insertOrDeleteAppInfo () {
        // This reads the stored flag rather than a parameter, so it has to run after
        // config.agreeToTerms() has saved the new answer.
        if (config.hasAgreedToTerms()) {
            addAppToDB();
        } else {
            deleteAppFromDB();
        }
    }

    private void addAppToDB () {
        // The repository reads the version code and the granted permissions through this package
        // manager.
        repository.save(context.getPackageManager(), context.getPackageName());
    }

    private void deleteAppFromDB () {
        repository.remove(context.getPackageName());
    }

    /**
     * Returns {@code true} if the user just changed their original agreement
     * (e.g. they opted-in and now opted-out).
     *
     * @param agree whether the user agreed to opt-in
     * @return true if an opt-out switch has occurred
     */
    protected boolean hasChangedAgreement(boolean agree) {
        // This is true only for a switch from opted-in to opted-out. Opting in again, or repeating
        // the same answer, gives false.
        return hasAgreedToTerms() && !agree;
    }

    /**
     * Hands the master role over when this app opts out.
     */
    protected void electNewMaster() {
        MasterElection election = MasterElection_.getInstance_(context);

        // no more packages are eligible to be the master app

        if (!election.hasAppData()) {
            // When there is no app data, noAppData() is the only step and the master check is
            // skipped.
            election.noAppData();
            return;
        }

        // elect the next master app for collector

        if (election.isMaster()) {
            // Only the current master hands the role over. A non-master that opts out leaves the
            // election as it is.
            election.uninstall(context.getPackageName());
        }
    }

    /**
     * Asynchronously send the opt in/out user response.
     *
     * @param agree true if opted in
     */
    @Background
    public void asyncSendAcceptResponseWithProfile(boolean agree) {
        try {
            // In TermsAgreement_ this runs off the calling thread. Failures are logged here and
            // never reach agreeToTerms(), and the DB update there does not wait for this call.
            server.sendOptInResponse(agree, context.getPackageName());

        } catch (Exception e) {
            Trace.e("TermsAgreement.asyncSendAcceptResponseWithProfile: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
