/*
 * A plain holder for one saved state with public mutable fields; the tests compare last with
 * System.currentTimeMillis.
 */
package com.calvevio.stats;

/**
 * The state saved for a stat type: when it was last saved and the data it was made from.
 */
public class StatState {

    public Stat.Type type;

    public long last;

    public String data;

    public StatState(Stat.Type type, long last, String data) {
        this.type = type;
        this.last = last;
        this.data = data;
    }

}
