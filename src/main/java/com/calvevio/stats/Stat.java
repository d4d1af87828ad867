package com.calvevio.stats;

public class Stat {

    /**
     * Stored rows keep the ordinal and are read back by it. Reordering or inserting constants
     * misreads existing rows.
     */
    public enum Type {

        // data payload for data points
        DP("dp_1", ";*kfj"),

        // optin responses
        OPTIN("optin_1", "+]({2DF}_!"),

        // package details ppv
        PPV("ppv_5", "!%3ks16"),

        // session hours
        SH("sh_1", "'s[bm_k;l"),

        // APIKeys and versions
        AH("ah_1", "58,. "),

        // local hour
        LH("lh_1", ":!#@$%^$");

        /**
         * Sent as the message type in the header.
         */
        public String version;
        /**
         * Changing a key makes existing rows for that type decode wrongly.
         */
        public String key;

        Type(String version, String key) {
            this.version = version;
            this.key = key;
        }
        
        /**
         * Cached once because values() returns a new array on each call.
         */
        public final static Type[] values = Type.values();
    }

    public long _ID;

    public Type type;

    public String data;

    public Stat(long _ID, Type type, String data) {
        this._ID = _ID;
        this.type = type;
        this.data = data;
    }

}
