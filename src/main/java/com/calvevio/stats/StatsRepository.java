/*
 * Stores stats and per-type state in SQLite. add scrambles each stat's text with an XOR against a
 * random prefix plus its type's key and inserts it into Stats; list reads the oldest rows back,
 * asStat reverses the XOR, and remove deletes rows after upload. saveState and loadState keep one
 * row per type in StatState, with an in-memory map in front. Each operation opens the database
 * through DBManager and closes it when done.
 */
package com.calvevio.stats;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvevio.db.DBManager;
import com.calvevio.server.MessageBuilder;
import com.calvevio.stats.Stat.Type;
import com.calvevio.util.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class StatsRepository {

    @Bean
    DBManager dbManager;

    @Bean
    MessageBuilder builder;

    /**
     * type holds Type.ordinal(), so reordering or inserting enum constants changes how rows
     * already on disk are read back.
     */
    public static final String CREATE_STATS_TABLE_SQL =
            "CREATE TABLE Stats (" +
                    "    _ID  INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    type INTEGER," +
                    "    data BLOB);";

    /**
     * UNIQUE(type) ON CONFLICT REPLACE makes each insert replace the row already held for that
     * type, so each type has at most one state.
     */
    public static final String CREATE_STAT_STATE_TABLE_SQL =
            "CREATE TABLE StatState (" +
                    "    _ID  INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    type INTEGER," +
                    "    last INTEGER," +
                    "     data TEXT," +
                    "     UNIQUE(type) ON CONFLICT REPLACE);";

    protected boolean cacheStates = true;

    /**
     * Keyed by Type ordinal; only saveState writes entries, so a state loadState reads from the
     * database is not cached.
     */
    private Map<Integer, StatState> statesCache = new HashMap<Integer, StatState>();

    /**
     * Only stops new writes to the cache. A save while caching is off drops its type's cached entry.
     */
    void cacheStates(boolean cache) {
        cacheStates = cache;
    }

    /**
     * saves a last-update timestamp and data against each type
     * 
     * @param type
     * @param data
     */
    public void saveState(Type type, String data) throws Exception {

        SQLiteDatabase db = dbManager.openSQLiteDB();

        ContentValues values = new ContentValues();
        // Milliseconds since the epoch, stored as last; the same value goes into the cache so both
        // agree.
        long timestamp = new Date().getTime();

        values.put("type", type.ordinal());
        values.put("last", timestamp);
        values.put("data", data);

        Trace.i("saving stat state to db[type=" + type + ", data=" + data + ",timestamp=" + timestamp + "]");
        // Works as an upsert through the table's replace-on-conflict rule.
        db.insert("StatState", null, values);

        if (cacheStates) {
            statesCache.put(type.ordinal(),
                    new StatState(type, timestamp, data));
        } else {
            statesCache.remove(type.ordinal());
        }

        dbManager.closeSQLiteDB();
    }

    public StatState loadState(Type type) throws Exception {

        Cursor c = null;

        // A cached entry is returned before the database is consulted.
        StatState result = statesCache.get(type.ordinal());
        if (result != null) {
            return result;
        }

        try {

            SQLiteDatabase db = dbManager.openSQLiteDB();

            c = db.query("StatState", new String[] { "last", "data" },
                    "type = ?", new String[] { "" + type.ordinal() }, null, null, null);

            // When the type has no row, result stays null and is returned as null.
            if (c.moveToFirst()) {
                result = new StatState(type, c.getLong(0), c.getString(1));
            }

        } finally {
            if (c != null) {
                c.close();
            }
            dbManager.closeSQLiteDB();
        }
        return result;
    }

    /**
     * save a stat into the database
     * 
     * @param type
     * @param data
     */
    public void add(Type type, String data) throws Exception {

        SQLiteDatabase db = dbManager.openSQLiteDB();

        ContentValues values = new ContentValues();

        // One random A-Z letter is drawn per key character, so the prefix has as many characters
        // as the key.
        String random = builder.generateRandomCharacters(type.key.length());

        // 0-buffer key
        byte[] secret = (random + type.key).getBytes("UTF-8");

        // 1-buffer data
        byte[] buffer = (random + data).getBytes("UTF-8");

        // 2-xor the payload
        for (int i = 0; i < buffer.length; i++) {
            // xor first bytes
            if (i < type.key.length()) {
                // Prefix bytes are XORed with their own index instead of the secret, and asStat
                // relies on this to get the random letters back; with a three-character key and
                // prefix QXB, the stored bytes are Q^0, X^1 and B^2.
                buffer[i] = (byte) (buffer[i] ^ i);
            } else {
                // Data bytes cycle through the secret: with a six-byte secret, index 3 uses
                // secret[3] and index 7 wraps to secret[1].
                buffer[i] = (byte) (buffer[i] ^ secret[i % secret.length]);
            }
        }

        values.put("type", type.ordinal());
        // Stored as a BLOB, because the XORed bytes need not form valid text.
        values.put("data", buffer);

        Trace.i("saving stat to db[type=" + type + ", data=" + data + "]");
        db.insert("Stats", null, values);

        dbManager.closeSQLiteDB();
    }

    /**
     * list stats to be sent
     * 
     * @return
     */
    public List<Stat> list(int count) throws Exception {

        List<Stat> result = new ArrayList<Stat>();

        Cursor c = null;

        try {

            SQLiteDatabase db = dbManager.openSQLiteDB();
            // Sorted by _ID ascending and limited to count, so the oldest stats come first.
            c = db.query("Stats", new String[] { "_ID", "type", "data" },
                    null, null,
                    null, null, "_ID", "" + count);

            // On an empty result the cursor is already past the last row, so the loop adds nothing
            // and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                result.add(asStat(c));
                c.moveToNext();
            }

        } finally {
            if (c != null) {
                c.close();
            }
            dbManager.closeSQLiteDB();
        }
        return result;
    }

    /**
     * remove provided stats
     * 
     * @param stats
     */
    public void remove(List<Stat> stats) throws Exception {

        SQLiteDatabase db = dbManager.openSQLiteDB();

        for (Stat stat : stats) {
            // Deletes rows one _ID at a time; an _ID that is already gone matches nothing.
            db.delete("Stats", "_ID = ?", new String[] { stat._ID + "" });
        }

        dbManager.closeSQLiteDB();
    }

    /**
     * gets a stat from a cursor at current position
     * 
     * @param c
     * @return
     */
    private Stat asStat(Cursor c) throws Exception {

        // The stored ordinal indexes the cached values array, so it must match the current enum
        // order.
        Type type = Type.values[c.getInt(1)];
        byte[] data = c.getBlob(2);

        // 0-buffer key
        byte[] secret = (new String(Arrays.copyOfRange(data, 0, type.key.length()), "UTF-8") + type.key).getBytes();

        // 1-decrypt XOR
        for (int i = 0; i < data.length; i++) {

            // restore the random prefix of the key
            if (i < type.key.length()) {
                // Undoing the index XOR turns the stored prefix back into the random letters,
                // which rebuilds the secret that add used; since i counts up, each prefix byte is
                // restored before the first data byte, at the key's length, needs it. Letters and
                // small indexes are both under 128, so these bytes pass through the String
                // unchanged.
                secret[i] = (byte) (secret[i] ^ i);
            }
            // xor rest of bytes
            else {
                // Mirrors the XOR in add, so applying it again restores the original bytes.
                data[i] = (byte) (data[i] ^ secret[i % secret.length]);
            }
        }

        // Drops the prefix bytes and decodes the rest as UTF-8 to give back the original data.
        return new Stat(c.getLong(0), type,
                new String(Arrays.copyOfRange(data, type.key.length(), data.length), "UTF-8"));

    }

}
