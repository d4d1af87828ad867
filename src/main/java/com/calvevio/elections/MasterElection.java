/*
 * Answers master questions from AppInfoRepository, whose getMasterAppPackage names the elected
 * package. This app is the master when that name equals its own package name. uninstall takes a
 * package out and prunes the apps no longer installed, and the repository then names whichever
 * package holds the role.
 */
package com.calvevio.elections;

import android.content.Context;

import com.calvevio.appinfo.AppInfoRepository;
import com.calvevio.util.TimeStringUtil;
import com.calvevio.util.Trace;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Decides which opted-in app is the master, the one that sends the stats, from the AppInfo table.
 */
@EBean
public class MasterElection {

    @RootContext
    Context context;

    @Bean
    AppInfoRepository repository;

    /**
     * @return true if the AppInfo table holds an app
     */
    public boolean hasAppData() {
        return TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(repository.getMasterAppPackage());
    }

    public void noAppData() {
        Trace.i("MasterElection: no app is left to be the master.");
    }

    /**
     * @return true if this app is the master app
     */
    public boolean isMaster() {
        // equals is called on this app's own package name, so a null master name simply gives
        // false.
        return context.getPackageName().equals(repository.getMasterAppPackage());
    }

    /**
     * Hands the master role on: removes the given package and the apps no longer installed.
     *
     * @param packageName the package that leaves the election
     */
    public void uninstall(String packageName) {
        repository.remove(packageName);
        repository.removeUninstalledApps();
        // The master is read again after both removals, so the log names the package that now
        // holds the role.
        Trace.i("MasterElection: new master app \"" + repository.getMasterAppPackage() + "\".");
    }
}
