/*
 * Sends JSON by POST to the verification server. verify posts to the base address, checkStatus to
 * "status" and reportCrash to "crash". Every post carries an Authorization header built from the
 * instance's credentials and a UTF-8 JSON body. The text of the answer, or an error JSON when the
 * server cannot be reached, goes through the private Answer callback on the main looper. verify
 * passes it on to a TextResultListener and checkStatus to a DataListener. reportCrash passes no
 * callback and returns the sending thread instead.
 */
package com.solvania.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.solvania.sdk.listeners.DataListener;
import com.solvania.sdk.listeners.TextResultListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the verification server. Its address is the system property solvania.server.url
 * (default http://localhost:8080/). Each call sends on a background thread and answers on the main
 * thread; verify and checkStatus send nothing and return false while the device has no network.
 */
public class VerificationRequest {
    private static final String TAG = VerificationRequest.class.getSimpleName();

    /**
     * These credentials are used only to build the Authorization header.
     */
    private final String clientId;
    private final String secretKey;
    private final String accessToken;

    private VerificationRequest(String clientId, String secretKey, String accessToken) {
        this.clientId = clientId;
        this.secretKey = secretKey;
        this.accessToken = accessToken;
    }

    public static VerificationRequest getInstance(String clientId, String secretKey, String accessToken) {
        // Every call builds a new instance, and instances share no state.
        return new VerificationRequest(clientId, secretKey, accessToken);
    }

    /**
     * An answer that carries a verification_url, and a failure to reach the server, go to
     * onFailure; every other answer, whatever its status, goes to onSuccess.
     */
    public boolean verify(JSONObject request, Context context, final TextResultListener listener) {
        // Without a network nothing is sent and the listener is never called.
        if (!isConnected(context)) {
            return false;
        }
        // The empty path posts to the base address as given. Paths are appended directly, so
        // "status" forms its own segment only when the base ends in a slash.
        send("", request.toString(), new Answer() {
            @Override
            public void onAnswer(String text, boolean reached) {
                // Example: {"verification_url": ...} goes to onFailure, while a 400 answer with
                // {"event": ...} goes to onSuccess.
                if (!reached || hasVerificationUrl(text)) {
                    listener.onFailure(text);
                } else {
                    listener.onSuccess(text);
                }
            }
        });
        return true;
    }

    public boolean checkStatus(Context context, String reference, final DataListener listener) {
        if (!isConnected(context)) {
            return false;
        }
        JSONObject body = new JSONObject();
        try {
            // On Android's org.json, a null reference removes the key, so the body is then {}.
            body.put("reference", reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("status", body.toString(), new Answer() {
            @Override
            public void onAnswer(String text, boolean reached) {
                // The reached flag is ignored, so an error JSON from a failed send also arrives
                // through onData.
                listener.onData(text);
            }
        });
        return true;
    }

    /**
     * Sends in the background without a callback; the returned thread lets the caller wait for the
     * send with join.
     */
    public Thread reportCrash(Context context, String threadName, Throwable exception, String message,
                            String deviceInfo, String timestamp, String sdkVersion, String className,
                            String stacktrace, String optionsJson, String requestJson) {
        JSONObject report = new JSONObject();
        try {
            report.put("thread", threadName);
            // String.valueOf gives "null" for a null exception, so the key is still written.
            report.put("exception", String.valueOf(exception));
            report.put("message", message);
            report.put("device_info", deviceInfo);
            report.put("timestamp", timestamp);
            report.put("sdk_version", sdkVersion);
            report.put("class_name", className);
            report.put("stacktrace", stacktrace);
            report.put("options", optionsJson);
            report.put("request", requestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send("crash", report.toString(), null);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static boolean hasVerificationUrl(String text) {
        try {
            // Text that is not JSON counts as having no URL, so verify sends it to onSuccess.
            return new JSONObject(text).has("verification_url");
        } catch (JSONException e) {
            return false;
        }
    }

    private interface Answer {
        /**
         * reached is false only when post threw an IOException.
         */
        void onAnswer(String text, boolean reached);
    }

    /**
     * A failure to reach the server is answered as {"error": "<message>"}.
     */
    private Thread send(final String path, final String body, final Answer answer) {
        // Each call starts its own thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String text;
                boolean reached = true;
                try {
                    // Only IOException is caught here.
                    text = post(path, body);
                } catch (IOException e) {
                    Log.e(TAG, "server not reached: " + e);
                    text = errorText(e);
                    reached = false;
                }
                final String answerText = text;
                final boolean answerReached = reached;
                // Posting to the main looper lets listeners touch views directly.
                if (answer != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onAnswer(answerText, answerReached);
                        }
                    });
                }
            }
        });
        thread.start();
        return thread;
    }

    private String post(String path, String body) throws IOException {
        // The property is read on every post, so a change applies to the next request.
        String server = System.getProperty("solvania.server.url", "http://localhost:8080/");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect after 30 s and read after 60 s; a timeout throws IOException, which send
            // turns into the error JSON.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", authorization());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more reads the error stream, so an error body still arrives as an
            // answer with reached true. A null stream leaves the text empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            return text.toString("UTF-8");
        } finally {
            // Disconnects whether the post succeeded or threw.
            connection.disconnect();
        }
    }

    private String authorization() {
        // A non-empty access token wins. Otherwise "clientId:secretKey" is sent as Basic, Base64
        // without line breaks.
        if (accessToken != null && !accessToken.isEmpty()) {
            return "Bearer " + accessToken;
        }
        String credentials = clientId + ":" + secretKey;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String errorText(IOException e) {
        JSONObject error = new JSONObject();
        try {
            // A null exception message becomes the text "null".
            error.put("error", String.valueOf(e.getMessage()));
        } catch (JSONException ignored) {
        }
        return error.toString();
    }
}
