package com.calvevio.server;

import android.util.Base64;

import com.calvevio.MobileStats;
import com.calvevio.core.Config;

import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Builds the text messages sent to the API and the random A–Z strings used in them. Each
 * getInstance_ call on the generated subclass makes a new instance.
 */
@EBean
public class MessageBuilder {
    public static final String SDK_VERSION = MobileStats.SDK_VERSION;
    public static final String SDK_TYPE = "and";
    /**
     * Separates header fields, and fields inside a payload. ROW_DELIMITER separates whole messages
     * when several are batched into one POST.
     */
    public static final String COL_DELIMITER = "|,|";
    public static final String ROW_DELIMITER = "|#|";

    @Bean
    Config config;

    /**
     * build a message with the current time in its header and encode it
     * 
     * @param type
     * @param payload
     * @return
     */
    public String buildAndEncode(String type, String payload) {
        // The timestamp is taken here in epoch milliseconds, so it records when the message was
        // built, not when it is posted.
        return encodeMessage(buildHeader(type, new Date().getTime()) + payload);
    }

    /**
     * build a message
     * 
     * @param type
     * @param datetime
     * @param payload
     * @return
     */
    public String build(String type, long datetime, String payload) {
        return buildHeader(type, datetime) + payload;
    }

    /**
     * build a message
     * 
     * @param type
     * @param payload
     * @return
     */
    public String build(String type, String payload) {
        // This header has no datetime field, so the payload follows straight after the device UUID
        // field.
        return buildHeader(type) + payload;
    }

    /**
     * build the standard header for a message
     * 
     * @param messageType
     * @param datetime
     * @return
     */
    String buildHeader(String messageType, long datetime) {
        // Example: type "t", key "K", UUID "U", time 5 gives "t=K|,|0.1.0|,|and|,|U|,|5|,|". The
        // header ends with a delimiter, so the payload is appended directly.
        return messageType + "=" + config.getApiKey() + COL_DELIMITER +
                SDK_VERSION + COL_DELIMITER +
                SDK_TYPE + COL_DELIMITER +
                config.getDeviceUUID() + COL_DELIMITER +
                datetime + COL_DELIMITER;
    }

    /**
     * build the standard header for a message
     * 
     * @param messageType
     * @return
     */
    String buildHeader(String messageType) {
        return messageType + "=" + config.getApiKey() + COL_DELIMITER +
                SDK_VERSION + COL_DELIMITER +
                SDK_TYPE + COL_DELIMITER +
                config.getDeviceUUID() + COL_DELIMITER;
    }

    /**
     * encode a message for POST
     * 
     * @param msg
     * @return
     */
    String encodeMessage(String msg) {
        // prefix the Base64 message with some random uppercase chars
        return generateRandomCharacters(4) + Base64.encodeToString(msg.getBytes(), Base64.DEFAULT);
    }

    /**
     * generate a sequence of random uppercase characters (A-Z)
     * 
     * @param charCount
     * @return
     */
    public String generateRandomCharacters(int charCount) {
        // Math.random() is in [0,1), so the added value is 0..25 and each char falls in 'A'..'Z'.
        // A charCount of zero or less returns "".
        int AtoZRange = 26;
        int offset = 65;
        String r = "";
        for (int i = 0; i < charCount; ++i) {
            r += (char) (offset + (int) (AtoZRange * Math.random()));
        }
        return r;
    }
}
