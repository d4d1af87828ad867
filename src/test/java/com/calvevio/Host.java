/*
 * Acts as the host app for the tests. The constructor resets the SDK's singletons and makes
 * BackgroundExecutor run tasks on the calling thread, so each SDK call has finished its work
 * before it returns. startServer runs a local HTTP server that decodes and records each POST. rows
 * and insertAppInfo read and write the SDK database through the shared DBManager.
 */
package com.calvevio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvevio.db.DBManager_;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests need of a host app: a restart of the process and a server behind the API URL.
 */
public class Host {

    /** The decoded messages of each POST, in the order they arrived. */
    public final List<List<String>> posts = new ArrayList<>();

    /**
     * Stays null until startServer runs; stopServer checks for that.
     */
    private HttpServer server;

    public final Context context = RuntimeEnvironment.getApplication();

    public Host() {
        restart();
        // Runnable::run executes each background task inline on the caller's thread, so tests can
        // assert right after an SDK call.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    /** Drops the SDK's per-process state, as a new start of the app does; stored data stays. */
    public void restart() {
        // Nulling instance_ makes the next getInstance_ build a new bean, and MobileStats' locator
        // is nulled the same way. The preferences file and the database file stay on disk, as
        // after a real restart.
        for (String name : new String[]{"core.Config_", "core.App_", "db.DBManager_",
                "server.Remote_", "appinfo.AppInfoManager_"}) {
            setStatic("com.calvevio." + name, "instance_");
        }
        setStatic(MobileStats.class.getName(), "locator");
    }

    /**
     * A missing class or field fails the test with an AssertionError instead of leaving stale
     * state behind.
     */
    private static void setStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** @return the URL of a server that records every POST and answers with its message count */
    public String startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The first four characters are skipped and the rest is decoded with the MIME Base64
            // decoder, which ignores line breaks; a body shorter than four characters throws.
            String decoded = new String(Base64.getMimeDecoder().decode(body.substring(4)), StandardCharsets.UTF_8);
            // The separator is quoted so it is matched literally, not as a regex; the first
            // element of the list is the first message.
            List<String> messages = Arrays.asList(decoded.split(Pattern.quote("|#|")));
            // The handler runs on the server's thread, so each add is synchronized on the list.
            synchronized (posts) {
                posts.add(messages);
            }
            // Answers with the message count as text; for example, a POST with five messages gets
            // "5".
            byte[] answer = String.valueOf(messages.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** @return one "column=value" string per row of the table */
    public List<String> rows(String table, String... columns) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = DBManager_.getInstance_(context).openSQLiteDB();
        // Rows come ordered by _ID. The cursor is closed by try-with-resources, and the matching
        // close in finally keeps the shared open count balanced.
        try (Cursor c = db.query(table, columns, null, null, null, null, "_ID")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // For example, columns package_name and perms_count give "package_name=com.a
                    // perms_count=4"; getString gives numbers as text, and a null cell appends as
                    // "null".
                    row.append(i == 0 ? "" : " ").append(columns[i]).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            DBManager_.getInstance_(context).closeSQLiteDB();
        }
        return rows;
    }

    public void insertAppInfo(String packageName, int permsCount) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("perms_count", permsCount);
        // The open is paired with a close so the shared open count returns to where it was; only
        // package_name and perms_count are set, and the other columns keep their defaults.
        DBManager_.getInstance_(context).openSQLiteDB().insert("AppInfo", null, values);
        DBManager_.getInstance_(context).closeSQLiteDB();
    }
}
