/*
 * Returns the UUID kept in Config, or a new random one when none is stored. It does not save the
 * new value, so each call made before setDeviceUUID gives a different UUID.
 */
package com.calvevio.deviceprofile;

import com.calvevio.core.Config;

import java.util.UUID;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Gives this device's UUID: the one stored in Config, or a new random one on the first start.
 */
@EBean
public class DeviceUUIDHelper {

    @Bean
    Config config;

    public String createDeviceUuid() {
        String uuid = config.getDeviceUUID();
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
}
