/*
 * Makes a new DeviceUUIDHelper on each call and hands it the shared Config, so every helper reads
 * the same stored UUID.
 */
package com.calvevio.deviceprofile;

import android.content.Context;

import com.calvevio.core.Config_;

public final class DeviceUUIDHelper_
        extends DeviceUUIDHelper {

    private Context context_;

    private DeviceUUIDHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static DeviceUUIDHelper_ getInstance_(Context context) {
        return new DeviceUUIDHelper_(context);
    }

    private void init_() {
        config = Config_.getInstance_(context_);
    }

}
