/*
 * A job that uploads the stored stats queue through the shared Remote. canAdd admits it only when
 * the host app declares both the INTERNET and ACCESS_NETWORK_STATE permissions, and logs an error
 * otherwise; execute runs one sendStats pass.
 */
package com.calvevio.stats;

import android.Manifest;

import com.calvevio.appinfo.AppInfoManager;
import com.calvevio.jobs.AbstractJob;
import com.calvevio.server.Remote;
import com.calvevio.util.Trace;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class SendStatsToServer extends AbstractJob {

    @Bean
    Remote server;

    @Override
    public boolean canAdd() {

        // Both permissions are checked against the host app's own package name.
        boolean canAdd = AppInfoManager.hasPermission(context.getPackageManager(),
                Manifest.permission.INTERNET, context.getPackageName())
                &&
                AppInfoManager.hasPermission(context.getPackageManager(),
                        Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()
                );

        if (!canAdd) {
            Trace.e("App " + context.getPackageName()
                    + " don't have "
                    + Manifest.permission.INTERNET
                    + " and "
                    + Manifest.permission.ACCESS_NETWORK_STATE
                    + " permissions.");
        }

        return canAdd;
    }

    @Override
    public void execute() throws Exception {
        // The boolean result is dropped; failed batches stay in the database for the next run.
        server.sendStats();
    }

}
