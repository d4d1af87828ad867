/*
 * Creates the SDK's SQLite database through DBManager only when its file is not on disk yet; an
 * existing file is left as it is.
 */
package com.calvevio.core;

import com.calvevio.db.DBManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Prepares what the SDK needs before any other bean is used: the database and its tables.
 */
@EBean
public class ConfigureCore {

    @Bean
    DBManager dbManager;

    public void configure() {
        if (!dbManager.isSQLiteDBPresent()) {
            dbManager.createSQLiteDB();
        }
    }
}
