/*
 * Sends queued stats and opt-in answers to the API over HTTP POST. sendStats pulls the oldest
 * stored stats from StatsRepository in batches, frames each one with MessageBuilder's header,
 * joins them into one encoded message and hands it to postMessage, deleting a batch only after a
 * non-blank reply. postMessage shares the userAgent field, which is filled once after injection
 * from the WebView user agent or the JVM http.agent property. Both send paths check connectivity
 * first and report false when offline.
 */
package com.calvevio.server;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvevio.core.Config;
import com.calvevio.stats.Stat;
import com.calvevio.stats.StatsRepository;
import com.calvevio.util.TimeStringUtil;
import com.calvevio.util.Trace;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@EBean(scope = EBean.Scope.Singleton)
public class Remote {

    @SystemService
    ConnectivityManager connectivityManager;

    @Bean
    Config config;

    @Bean
    MessageBuilder builder;

    @Bean
    StatsRepository repository;

    /**
     * Batch size for sendStats: with 12 queued stats the loop posts 5, then 5, then 2, and the
     * next list comes back empty, which ends the loop.
     */
    private static final int MAX_MESSAGES_PER_POST = 5;
    /**
     * With a value of 1, the first failed batch ends sendStats; batches already sent stay removed,
     * and the rest wait for a later call.
     */
    private static final int TRY_COUNT = 1;

    /**
     * Stays empty until determineUserAgent runs; postMessage leaves out the User-Agent header
     * while it is blank.
     */
    private String userAgent = "";

    @RootContext
    Context context;

    @AfterInject
    public void afterInject() {
        // Runs after the fields are set, because getUserAgent needs the context.
        determineUserAgent();
    }

    /**
     * looks for stats in DB that need to be sent and sends them in batches,
     * one POST per batch
     * 
     * @return
     */
    public boolean sendStats() {

        boolean success = false;

        if (!isConnected()) {
            return false;
        }

        int errorCount = 0;
        // A successful batch does not raise errorCount, so the loop only stops on an empty queue
        // or on a failure.
        do {
            try {

                // list returns the lowest _IDs first, and sent rows are deleted on each pass, so
                // the next call reaches the following batch.
                List<Stat> stats = repository.list(MAX_MESSAGES_PER_POST);
                if (stats.size() == 0) {
                    break;
                }

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < stats.size(); i++) {
                    Stat stat = stats.get(i);
                    // Each stat gets the header without a timestamp, with its type's version
                    // string as the message type, followed by its decoded data.
                    sb.append(builder.build(stat.type.version, stat.data));
                    if (i != stats.size() - 1) {
                        sb.append(MessageBuilder.ROW_DELIMITER);
                    }
                }

                // The whole batch is Base64-encoded once behind four random letters, not stat by
                // stat.
                String msg = builder.encodeMessage(sb.toString());

                String response = postMessage(msg);
                // A null or blank body counts as failure; postMessage returns null for a non-200
                // status, a missing entity or any exception.
                success = TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(response);
                if (!success) {
                    // Throwing sends the failure to the catch below, so it is counted and the
                    // batch stays stored.
                    throw new Exception("failed to post data");
                }

                // Rows are deleted only after a good reply, so a failed post leaves them to be
                // resent next time.
                repository.remove(stats);

            } catch (Exception ex) {
                errorCount++;
                Trace.e("Error sending stats: " + ex.getMessage());
            }
        } while (errorCount < TRY_COUNT);

        // success holds the last batch's result, so a queue that is empty on the first pass
        // returns false, while sending one or more batches and then finding the queue empty
        // returns true.
        return success && errorCount < TRY_COUNT;
    }

    /**
     * sends optin response
     * 
     * @param agreed
     * @param packageName
     * @return
     */
    public boolean sendOptInResponse(boolean agreed, String packageName) {

        if (!isConnected()) {
            return false;
        }

        Trace.i("sending optin");

        // The payload is the package name and the boolean as text, split by the column delimiter;
        // buildAndEncode adds a header stamped with the current time.
        String payload = packageName + MessageBuilder.COL_DELIMITER + agreed;
        String msg = builder.buildAndEncode(Stat.Type.OPTIN.version, payload);

        String response = postMessage(msg);
        return TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(response);
    }

    /**
     * returns if the device is connected or not
     * 
     * @return
     */
    public boolean isConnected() {
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnected();
    }

    /**
     * posts an encoded message to the API
     * 
     * @param msg
     * @return
     */
    protected String postMessage(String msg) {
        // A fresh client is made for each call, and the finally block shuts down its connection
        // manager whatever the outcome.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(config.getApiUrl());

        // set timeout
        setTimeout(httpPost);

        try {

            // create the POST data
            StringEntity se = new StringEntity(msg, HTTP.UTF_8);
            // The encoded message is sent as the raw body, declared as form-urlencoded content.
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/x-www-form-urlencoded"));

            // add POST data and headers
            httpPost.setEntity(se);
            // The header is set only when a non-blank user agent was found.
            if (TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(userAgent)) {
                httpPost.setHeader("User-Agent", userAgent);
            }

            // execute the http POST to the server
            HttpResponse response = httpclient.execute(httpPost);

            // check the response header
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Only a 200 response that has an entity gives a result; every other case falls
                // through to return null.
                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    String responseData = EntityUtils.toString(httpEntity);
                    Trace.i("postData response: " + responseData);
                    return responseData;
                }
            }

        } catch (ClientProtocolException cpe) {
            Trace.e("postData ClientProtocolException: " + cpe.getMessage());
            cpe.printStackTrace();

        } catch (IOException ioe) {
            Trace.e("postData IOException: " + ioe.getMessage());
            ioe.printStackTrace();

        } catch (Exception e) {
            Trace.e("postData Exception: " + e.getMessage());
            e.printStackTrace();

        } finally {
            // Releases the client's connections on success and on every error path.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * sets the timeout on the HTTPPost
     * 
     * @param httpPost
     */
    private void setTimeout(HttpPost httpPost) {
        HttpParams httpParameters = new BasicHttpParams();

        // Applied to both connection setup and socket reads.
        final int TIMEOUT_MILLISEC = 10000; // = 10 seconds

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
        httpPost.setParams(httpParameters);
    }

    /**
     * determine and set the user agent to use
     */
    public void determineUserAgent() {
        try {
            // Any error from the WebView lookup is swallowed, so the fallback below still runs.
            this.userAgent = getUserAgent(this.context);
        } catch (Exception ex) {
        }
        if (TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(userAgent)) {
            return;
        }
        // Used when no WebView user agent was found.
        this.userAgent = System.getProperty("http.agent");
    }

    /**
     * attempts to return the WebView user agent
     * 
     * @param ctx
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public String getUserAgent(Context ctx) {

        // API 17 and later offer a public static method for the default user agent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // for android JELLY_BEAN_MR1+ use native method
            return WebSettings.getDefaultUserAgent(ctx);

        } else {
            try {
                // for pre JELLY_BEAN_MR1, attempt to use reflection to get it
                Class<?> webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
                // Older releases need reflection: WebSettingsClassic is built through its
                // (Context, WebViewClassic) constructor, and setAccessible lets the call reach
                // that constructor even if it is not public.
                Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(Context.class,
                        Class.forName("android.webkit.WebViewClassic")
                );
                constructor.setAccessible(true);
                Method method = webSettingsClassicClass.getMethod("getUserAgentString");
                // null is passed for the WebViewClassic argument; if any reflective step fails, a
                // real WebView is created and asked for its user agent instead.
                return (String) method.invoke(constructor.newInstance(ctx, null));
            } catch (Exception e) {
                // final alternative
                return new WebView(ctx).getSettings().getUserAgentString();
            }
        }
    }
}
