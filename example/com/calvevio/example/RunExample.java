/*
 * Hosts ExampleActivity under Robolectric as a JUnit test, feeding it the URL and answer from
 * system properties. It routes the SDK's background work to its own thread pool so the test can
 * wait for that work before it returns.
 */
package com.calvevio.example;

import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric as the host: starts ExampleActivity with the URL given as -Dexample.url, then waits
 * for the SDK's background work before the process ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ExecutorService background = Executors.newCachedThreadPool();
        // Set before the activity starts, so every task the SDK hands to BackgroundExecutor runs
        // on this pool.
        BackgroundExecutor.setExecutor(background);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("url", System.getProperty("example.url"))
                .putExtra("answer", Boolean.parseBoolean(System.getProperty("example.answer", "true")));
        // setup() drives the activity through create, start and resume, so onCreate runs here on
        // the test thread.
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        // shutdown lets queued tasks finish but takes no new ones; the 30-second limit keeps a
        // hung request from blocking the run forever.
        background.shutdown();
        background.awaitTermination(30, TimeUnit.SECONDS);
    }
}
