/*
 * Starts the SDK in onCreate with a fixed key and the URL from the launching intent, prints
 * whether the terms were seen, then records the answer from the intent (true when absent) and
 * prints the flag again.
 */
package com.calvevio.example;

import android.app.Activity;
import android.os.Bundle;

import com.calvevio.MobileStats;

/**
 * An app's part: start the SDK, ask whether the user has seen the terms, and pass on the answer.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // init must come before the other calls; the tests show that hasViewedTerms throws
            // IllegalStateException before it.
            MobileStats.init(this, "EXAMPLE-KEY", getIntent().getStringExtra("url"));
            System.out.println("Example: hasViewedTerms() = " + MobileStats.hasViewedTerms());

            // As after the user answered the opt-in screen.
            boolean answer = getIntent().getBooleanExtra("answer", true);
            MobileStats.agreedToTerms(answer);
            System.out.println("Example: agreedToTerms(" + answer + ") done, hasViewedTerms() = "
                    + MobileStats.hasViewedTerms());
        } catch (Exception e) {
            // Any failure of the SDK calls is only printed, so the activity still finishes being
            // created.
            System.out.println("Example: the SDK failed: " + e);
        }
    }
}
