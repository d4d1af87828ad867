package com.calvevio;

import android.content.Context;

import com.calvevio.agreement.TermsAgreement;
import com.calvevio.core.App;
import com.calvevio.core.Config;
import com.calvevio.core.ConfigureCore;
import com.calvevio.deviceprofile.DeviceUUIDHelper;
import com.calvevio.util.AABeanLocator;
import com.calvevio.util.AABeanLocator_;

/**
 * Entry point of the statistics SDK.
 */
public class MobileStats {

    // Public fields =============================================================================

    // Represents this SDK version.
    public static final String SDK_VERSION = "0.1.0";

    // Private fields ============================================================================

    private static AABeanLocator locator;

    // Methods ===================================================================================

    /**
     * Initializes the telemetry client library.
     *
     * @param context an active application {@code Context}
     * @param apiKey the Server API key
     * @param apiUrl the Server API URL
     */
    public static void init(Context context, String apiKey,
                            String apiUrl)
            throws Exception {

        // Start locator

        locator = AABeanLocator_.getInstance_(context);

        // Configure the core dependencies. Make sure we call it before instantiating
        // anything else.

        locator.getInstance(ConfigureCore.class).configure();

        // Set the UUID

        DeviceUUIDHelper uuidHelper = locator.getInstance(DeviceUUIDHelper.class);
        // The UUID helper is fetched only after ConfigureCore.configure() has run, because that
        // call has to come before any other bean is created.
        String uuid = uuidHelper.createDeviceUuid();

        // Get the config singleton, store the API key, URL and UUID

        Config config = locator.getInstance(Config.class);

        // The key, URL and UUID are all stored in Config before initApp() runs.
        config.setApiKey(apiKey);
        config.setApiUrl(apiUrl);
        config.setDeviceUUID(uuid);

        // Initialize the application

        initApp();
    }

    /**
     * Check to see if a user viewed the opt-in screen from our library.
     *
     * @return {@code true}, if the user has previously viewed our opt-in window.
     *
     * @throws IllegalStateException if {@code init(...)} wasn't previously called.
     */
    public static boolean hasViewedTerms() throws Exception {

        // Make sure we have initialized the SDK.

        if (locator == null) {
            // Only init() assigns locator, so calling this method before init() fails here with a
            // clear message rather than a NullPointerException.
            throw new IllegalStateException(
                    MobileStats.class.getSimpleName() + ".init() was not called.");
        }

        // Postpone instantiation as much as possible

        TermsAgreement terms = locator.getInstance(TermsAgreement.class);

        return terms.hasViewedTerms();
    }

    /**
     * Sets the user's opt-in (true) or opt-out (false) response.
     *
     * @param allow set to {@code true} to allow the application to collect metrics or {@code false}
     * to deny monitoring of your application.
     *
     * @throws IllegalStateException if {@code init(...)} wasn't previously called.
     */
    public static void agreedToTerms(boolean allow) throws Exception {

        // Make sure we have initialized the SDK.

        if (locator == null) {
            // This is the same guard as in hasViewedTerms(). The viewed flag is set before the
            // answer is stored, so hasViewedTerms() becomes true whichever answer is given.
            throw new IllegalStateException(
                    MobileStats.class.getSimpleName() + ".init() was not called.");
        }

        // Postpone instantiation as much as possible

        TermsAgreement terms = locator.getInstance(TermsAgreement.class);

        // Signal that the user has seen the terms

        terms.setViewedTerms(true);

        // Store the response based on the value of allow.

        terms.agreeToTerms(allow);

        // Initialize the core SDK

        initApp();
    }

    // Private methods ===========================================================================

    private static void initApp() {

        // Request the only instance of App that's been defined and initiate it.

        App app = locator.getInstance(App.class);
        // This runs at the end of every init() and again after each agreedToTerms() call, so
        // App.init() can be reached more than once in a process.
        app.init();
    }
}
