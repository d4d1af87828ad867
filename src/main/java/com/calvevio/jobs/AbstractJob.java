/*
 * The base for jobs that App runs in the background. Subclasses get the context and the Config
 * injected. App calls canAdd first and execute only when canAdd returns true, and it logs anything
 * execute throws.
 */
package com.calvevio.jobs;

import android.content.Context;

import com.calvevio.core.Config;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.RootContext;

/**
 * A unit of work that App runs in the background.
 */
public abstract class AbstractJob {

    @RootContext
    protected Context context;

    @Bean
    protected Config config;

    /**
     * @return true if the job may run on this device
     */
    public abstract boolean canAdd();

    public abstract void execute() throws Exception;
}
