/*
 * Runs an identity verification session on one screen. onCreate reads the session config and
 * credentials from DataStore, adds redirect and source fields to the request and sends it through
 * VerificationRequest. Results come back through onSuccess, onFailure and onData. A failure that
 * carries a verification URL opens that page in the WebView; other outcomes fill resultMap, hand
 * it to the session listener and close the activity. The WebView client calls requestStatus once
 * the page reaches the redirect URL. The chrome client serves the page's file chooser and media
 * permission requests, and onActivityResult returns the chosen or captured file to the page.
 */
package com.solvania.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.shuftipro.R;
import com.solvania.sdk.api.VerificationRequest;
import com.solvania.sdk.fragment.DataStore;
import com.solvania.sdk.listeners.DataListener;
import com.solvania.sdk.listeners.TextResultListener;
import com.solvania.sdk.request.SessionStore;
import com.solvania.sdk.request2.VerifyConfig;
import com.solvania.sdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is passed as the result listener to both verify and checkStatus, so the network
 * layer reports back through onSuccess, onFailure and onData.
 */
public class ShuftiVerifyActivityOnsite extends AppCompatActivity implements TextResultListener, DataListener {
    final String TAG = ShuftiVerifyActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * onCreate and after the activity is destroyed.
     */
    private static ShuftiVerifyActivityOnsite instance;
    /**
     * Read once when the class loads, before setupCrashReporting replaces the default handler. The
     * crash handler passes each exception on to this one. It is null if the process had no default
     * handler at that point.
     */
    private static final Thread.UncaughtExceptionHandler appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Filled from the server reply in onFailure and onSuccess. requestStatus later sends it to ask
     * for the state of that same verification; until then it stays empty.
     */
    private String reference = "";
    WebView webView;
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult. Each callback must be answered exactly once, so both places answer it
     * before replacing or clearing it.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Absolute path of the most recent temp file made for the camera. onActivityResult falls back
     * to it when the capture app returns no data URI.
     */
    String cameraFilePath;
    /**
     * Static so it outlives one activity instance. It is shown while a request runs and hidden by
     * showResultDialog or when a page finishes loading.
     */
    public static RelativeLayout progressOverlay;
    /**
     * Static, so a recreated activity sees true while a request is still in flight and skips
     * starting a second one. Each result path, and cancelling, sets it back to false.
     */
    public static boolean inProgress = false;
    boolean videoMode = false;
    /**
     * Built in onCreate as the package name plus a fixed suffix. FileProvider.getUriForFile throws
     * IllegalArgumentException unless a provider with this authority is declared.
     */
    static String fileProviderAuthority;
    /**
     * Reused for every outcome: each path clears it, puts its own keys and passes the same map to
     * the session listener.
     */
    private HashMap<String, String> resultMap;
    private JSONObject requestData;
    private VerifyConfig session;
    private static WebView preloadWebView;
    /**
     * When true, onShowFileChooser launches the camera or video app straight away instead of the
     * chooser that also offers the gallery.
     */
    boolean captureEnabled = false;

    private String clientId = null;
    private String secretKey = null;
    private String accessToken = null;
    /**
     * Assigned by DialogShowTask when a result dialog is shown. The close handlers read it to
     * dismiss the dialog, so they rely on a dialog having been shown.
     */
    AlertDialog dialog;


    /**
     * Gives other code access to the live activity; may return null, as noted on the field.
     */
    public static ShuftiVerifyActivityOnsite  getInstance() {
        return instance;
    }

    private void setupCrashReporting() {
        // This replaces the default handler for the whole process, so an uncaught exception on any
        // thread is reported with the current session's options and request. The app's own
        // handler, kept when this class loaded, then gets the exception as before.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                // Name of the class where the exception arose, as worked out by getErrorClassName
                // further down.
                String className = getErrorClassName(ex);
                String threadName = thread.getName();
                String stacktrace = Arrays.toString(ex.getStackTrace());
                String exceptionMessage = ex.getMessage();
                String deviceInfo = Utils.getDeviceInformation();
                String timestamp = Utils.getCurrentTimeStamp();
                String sdkVersion = Utils.getSDKVersion();
                // reportCrash returns the thread that sends the report, so the handler can wait
                // for it below. Session options and request come from SessionStore.request, not
                // from this activity's session field.
                Thread report = VerificationRequest.getInstance(clientId,"","").reportCrash(
                        ShuftiVerifyActivityOnsite.this,
                        threadName,
                        ex,
                        exceptionMessage,
                        deviceInfo,
                        timestamp,
                        sdkVersion,
                        className,
                        stacktrace,
                        SessionStore.request.getOptionsJson(),
                        SessionStore.request.getRequestJson()
                );
                // The app's handler may end the process, so the report is given a moment to go out.
                try {
                    report.join(5000);
                } catch (InterruptedException ignored) {
                }
                // Chaining keeps the app's usual crash behaviour, such as the platform dialog or
                // process exit, after the report.
                if (appCrashHandler != null) {
                    appCrashHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixing portrait keeps the activity from being recreated on rotation while the WebView
        // page or a request is in progress.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_shufti_verify_onsite);
        instance = this;
        // Must match the authority the file provider is declared with, or the capture paths in
        // onShowFileChooser throw when they build the output URI.
        fileProviderAuthority = getPackageName() + ".library.file.provider";
        setupCrashReporting();
        webView = findViewById(R.id.webViewLayout);
        progressOverlay = findViewById(R.id.rl_progress_update);
        // A second WebView used only to show the animated loading graphic from the app's assets.
        preloadWebView = findViewById(R.id.extraction_preloader_gf);

        resultMap = new HashMap<>();
        requestData = new JSONObject();

        preloadWebView.loadUrl("file:///android_asset/extraction_preload.svg");

        // Without a stored config, session stays null and requestData stays an empty object; the
        // credential checks and extra fields below are then skipped and the empty request is still
        // sent.
        if (DataStore.getInstance().contains("key_datas")) {
            session = (VerifyConfig) DataStore.getInstance().get("key_datas");
            requestData = session.getRequestJson();
        }
        // Each getter reads session.getResponseJson(), so the null check on session must come
        // first; the getters themselves would throw on a null session.
        if (session != null && getClientId() != null)
            clientId = getClientId();
        if (session != null && getSecretKey() != null)
            secretKey = getSecretKey();
        if (session != null && getAccessToken() != null)
            accessToken = getAccessToken();

        // After the next block, captureEnabled equals session.isEnabled() whenever a session
        // exists, and it stays false when there is none.
        if (session != null && session.isEnabled()) {
            captureEnabled = true;
        }
        if (session != null) {
            captureEnabled = session.isEnabled();
            // An access token alone is enough. Without one, both client id and secret key are
            // needed. For example, an empty token with a set client id but an empty secret key
            // ends with the empty-secret-key error and no request is sent.
            if (accessToken == null || accessToken.isEmpty()) {

                if (clientId == null || clientId.isEmpty()) {
                    finishWithStatus(this.getString(R.string.empty_client_id), true);
                    return;
                }
                if (secretKey == null || secretKey.isEmpty()) {
                    finishWithStatus(this.getString(R.string.empty_secret_key), true);
                    return;
                }
            }
            try {
                // The WebView client watches for this exact URL. Reaching it means the page flow
                // is done, and requestStatus is then called.
                requestData.put("redirect_url", "https://www.dummyurl.com/");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                requestData.put("initiated_source", Utils.sdkType());
                requestData.put("initiated_source_version", Utils.sdkVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new instance created while a request is still running does not send it a second time.
        if (!inProgress)
            startVerification(requestData);
    }

    /**
     * Reads the key exactly as "client_Id", with that casing, from the session's response JSON.
     * Returns null when the key is absent or not readable as a string. Needs a non-null session.
     */
    public String getClientId() {
        String clientId = null;
        if (session.getResponseJson().has("client_Id")) {
            try {
                clientId = session.getResponseJson().getString("client_Id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return clientId;
    }

    /**
     * Same pattern as getClientId for the "secret_key" entry; null when missing.
     */
    public String getSecretKey() {
        String secretKey = null;
        if (session.getResponseJson().has("secret_key")) {
            try {
                secretKey = session.getResponseJson().getString("secret_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return secretKey;
    }

    /**
     * Same pattern for "access_token". When present and non-empty, onCreate does not check client
     * id or secret key.
     */
    public String getAccessToken() {
        String accessToken = null;
        if (session.getResponseJson().has("access_token")) {
            try {
                accessToken = session.getResponseJson().getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    /**
     * verify returns false when it cannot send, which is treated as no connection. Otherwise the
     * answer arrives later through onSuccess, onFailure or onData. Any exception thrown here is
     * only printed, and the overlay stays visible.
     */
    private void startVerification(JSONObject requestData) {
        inProgress = true;
        progressOverlay.setVisibility(View.VISIBLE);
        try {
            if (!VerificationRequest.getInstance(this.clientId, this.secretKey, this.accessToken).verify(requestData, this, this)) {
                inProgress = false;
                resultMap.clear();
                // The keys match those of the other error paths, so the listener sees the same map
                // shape whatever the failure.
                resultMap.put("reference", "");
                resultMap.put("event", "");
                resultMap.put("error", "No Internet Connection");
                showResultDialog(
                        this.getString(R.string.no_internet_connection),
                        this.getString(R.string.no_internet_connection),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener hears the result only when the user closes the
                                // dialog, not when the error happens.
                                if (session != null && session.getListener() != null) {
                                    session.getListener().verificationStatus(resultMap);
                                }
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                finish();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming tells the listener the user closed the process, but only when a listener exists;
     * the activity finishes either way. "Not now" just closes the dialog.
     */
    private void showCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_cancellation);
        builder.setMessage(R.string.are_you_sure_to_cancel_verification_process);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (session != null && session.getListener() != null) {
                    resultMap.clear();
                    // This map has no "reference" or "event" keys, so the listener can tell a user
                    // cancel apart from a server result.
                    resultMap.put("verification_process_closed", "1");
                    resultMap.put("message", "User cancel the verification process");
                    session.getListener().verificationStatus(resultMap);
                }
                inProgress = false;
                finish();
            }
        });
        builder.setNegativeButton(R.string.not_now, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positive.setTextColor(Color.parseColor("#2B6AD8"));
        negative.setTextColor(Color.parseColor("#2B6AD8"));
    }


    @Override
    public void onFailure(String responseText) {
        // Clearing the flag here lets a later onCreate start a new request even if this activity
        // stays open on the error dialog.
        inProgress = false;
        resultMap.clear();
        try {
            // If the text is not valid JSON, the outer catch only prints the exception, and
            // neither a dialog nor a page is shown.
            JSONObject response = new JSONObject(responseText);
            String error = "";
            String verificationUrl = "";

            // Stored in the field, not a local, so requestStatus can later ask about this
            // reference once the page redirects.
            if (response.has("reference")) {
                try {
                    reference = response.getString("reference");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("error")) {
                try {
                    error = response.getString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("verification_url")) {
                try {
                    verificationUrl = response.getString("verification_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failure reply that still carries a verification URL continues in the WebView. Only
            // a reply without one ends in the error dialog.
            if (verificationUrl != null && !verificationUrl.isEmpty()) {
                loadVerificationPage(verificationUrl);
            } else {
                resultMap.put("reference", reference);
                resultMap.put("event", "");
                resultMap.put("error", error);
                showResultDialog(this.getString(R.string.error), error, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (session != null && session.getListener() != null) {
                            session.getListener().verificationStatus(resultMap);
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title picks the icon and text. "Success" or "Failure", in any case, shows a fixed icon
     * and string; any other title shows the failure icon with the given message. The dialog is
     * built on the UI thread and stored in the dialog field.
     */
    private void showResultDialog(String title, String message, View.OnClickListener onClickListener) {
        progressOverlay.setVisibility(View.GONE) ;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = ShuftiVerifyActivityOnsite.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.response_dialog_layout, null);
        dialogBuilder.setView(dialogView);

        TextView resultMessage = dialogView.findViewById(R.id.tv_message_response);
        ImageView closeIcon = dialogView.findViewById(R.id.crossIconImageView);
        ImageView statusIcon = dialogView.findViewById(R.id.responseImageView);

        // For example, a title of "FAILURE" shows the failure icon and the fixed unsuccessful
        // text, and the message argument is ignored.
        if (title.equalsIgnoreCase("Success")) {
            statusIcon.setImageResource(R.drawable.success_icon);
            resultMessage.setText(R.string.successfully_verified);
        } else if (title.equalsIgnoreCase("Failure")) {
            statusIcon.setImageResource(R.drawable.failure_icon);
            resultMessage.setText(R.string.Verification_Unsuccessful);
        } else {
            statusIcon.setImageResource(R.drawable.failure_icon);
            resultMessage.setText(message);
        }

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so network callbacks on a worker thread still show the dialog on the UI
        // thread.
        runOnUiThread(new DialogShowTask(dialogBuilder, closeIcon));
        // The close icon carries the caller's completion action. DialogCancelListener clicks it
        // too, so cancelling with back runs the same action.
        closeIcon.setOnClickListener(onClickListener);
    }

    @Override
    public void onSuccess(String responseText) {
        // The flag is cleared before the null check, so even a null reply allows a new request; a
        // null reply returns with resultMap empty and shows nothing.
        inProgress = false;
        resultMap.clear();
        if (responseText == null) return;


        JSONObject response;
        String reference = "";
        String event = "";
        String error = "";
        String verification_url = "";
        String verification_result = "";
        String verification_data = "";

        try {
            response = new JSONObject(responseText);

            if (response.has("reference")) {
                try {
                    // Updates both the local used for resultMap and the field used by
                    // requestStatus.
                    this.reference = reference = response.getString("reference");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("event")) {
                try {
                    event = response.getString("event");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("error")) {
                try {
                    // The "error" value is itself JSON text. For example, an error of
                    // {"message":"Bad image"} gives "Bad image". A plain string there fails to
                    // parse, the exception is printed, and error stays "".
                    String errorText = response.getString("error");
                    JSONObject errorJSON = new JSONObject(errorText);
                    error = errorJSON.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("verification_url")) {
                try {
                    verification_url = response.getString("verification_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("verification_result")) {
                try {
                    verification_result = response.getString("verification_result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("verification_data")) {
                try {
                    verification_data = response.getString("verification_data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            resultMap.put("reference", reference);
            resultMap.put("event", event);
            resultMap.put("error", error);
            resultMap.put("verification_url", verification_url);
            resultMap.put("verification_result", verification_result);
            resultMap.put("verification_data", verification_data);
            // The raw reply goes in as well, so the listener can read fields this method does not
            // pick out.
            resultMap.put("response", responseText);
            // The title passed is the error string resource, so showResultDialog chooses the icon
            // and text by comparing that resource's text with Success and Failure.
            showResultDialog(this.getString(R.string.error), error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (session != null && session.getListener() != null) {
                        session.getListener().verificationStatus(resultMap);
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    finish();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        showCancelConfirmation();
    }

    @Override
    public void onData(String responseText) {
        resultMap.clear();
        if (responseText == null) return;
        JSONObject response;
        String reference = "";
        String event = "";
        String error = "";
        String email = "";
        String declinedReason = "";

        try {
            try {
                // Text that is not JSON becomes an empty object, so every field stays "" and
                // "response" keeps the raw text.
                response = new JSONObject(responseText);
            } catch (Exception e) {
                response = new JSONObject();
            }

            if (response.has("reference")) {
                try {
                    reference = response.getString("reference");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("event")) {
                try {
                    event = response.getString("event");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("error")) {
                try {
                    error = response.getString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("email")) {
                try {
                    email = response.getString("email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (response.has("declined_reason")) {
                try {
                    declinedReason = response.getString("declined_reason");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // On any other exception, the raw text is reported as the error and "response" is
            // emptied, so the listener still gets every key.
            Log.e(TAG, "response parseing error: onReceiveRequestStatus");
            e.printStackTrace();
            error = responseText;
            responseText = "";
        }

        resultMap.put("reference", reference);
        resultMap.put("event", event);
        resultMap.put("error", error);
        resultMap.put("email", email);
        resultMap.put("declined_reason", declinedReason);
        resultMap.put("response", responseText);
        // An empty message with error false leaves resultMap as filled above.
        finishWithStatus("", false);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history. With no history it asks to cancel, and
        // back is consumed. Every other key keeps its usual handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        showCancelConfirmation();
        return true;
    }

    /**
     * When error is true, the message is added under "error" on top of the current map. The
     * listener is always told before the activity closes.
     */
    private void finishWithStatus(String message, boolean error) {
        if (error) {
            resultMap.put("error", message);
        }
        if (session != null && session.getListener() != null) {
            session.getListener().verificationStatus(resultMap);
        }
        // A pending event keeps the screen up for 2000 ms before finishing. Every other event, or
        // no event at all, finishes at once.
        if (resultMap.get("event") != null &&
                Objects.requireNonNull(resultMap.get("event")).equalsIgnoreCase("request.pending")) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        } else finish();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void loadVerificationPage(String verificationUrl) {

        runOnUiThread(new WebViewLoadTask(verificationUrl));
    }

    /**
     * Keeps all navigation inside this WebView and turns arrival at the redirect URL set in
     * onCreate into a status request.
     */
    public class VerificationWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checked here as well as in shouldOverrideUrlLoading, because a redirect the page
            // does not start through navigation may reach only one of the two hooks.
            if ((url.equalsIgnoreCase("https://www.dummyurl.com/"))) {
                requestStatus();
                Log.e("StatusRequest", "True");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("StatusRequest", url);
            if ((url.equalsIgnoreCase("https://www.dummyurl.com/"))) {
                requestStatus();
                Log.e("StatusRequest", "False");
            } else if (url.contains("shuftipro.com/privacy-policy")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } else {
                // Only http and https links are loaded here. Any other scheme is dropped, since
                // the method still returns true.
                String scheme = Uri.parse(url).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    view.loadUrl(url);
                }
            }
            // Returning true means the WebView never loads a URL by itself; every load goes
            // through the branches above.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged. The overlay and page stay as they are, and the listener
            // is not told.
            Log.e(TAG, description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the overlay shown by WebViewLoadTask or startVerification once a page has
            // loaded.
            progressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The name is JPEG_, a second-resolution timestamp and an underscore. createTempFile adds
     * random digits, so two calls in the same second still get different files. The path is also
     * stored for onActivityResult.
     */
    final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Overwrites the path of any earlier capture; only the latest file can be used as the
        // fallback result.
        cameraFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    final File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "MP4_" + timeStamp + "_";
        // Videos also go into the app's Pictures folder under external files, so a single provider
        // path covers both kinds.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File videoFile = File.createTempFile(videoFileName, ".mp4", storageDir);
        cameraFilePath = videoFile.getAbsolutePath();
        return videoFile;

    }

    /**
     * Returns true only if camera, storage read and audio are all granted. Otherwise it asks for
     * the missing ones under request code 100, which onRequestPermissionsResult handles, and
     * returns false. WebViewLoadTask ignores the result and loads the page anyway.
     */
    final boolean checkPermissions() {
        List<String> listPermissionCheck = new ArrayList<>();
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionCheck.add(Manifest.permission.CAMERA);
        }
        if (readStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionCheck.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (audio != PackageManager.PERMISSION_GRANTED) {
            listPermissionCheck.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!listPermissionCheck.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionCheck.toArray(new String[0]), 100);
            return false;
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        // Below Lollipop the method returns before answering filePathCallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
         if (requestCode != 1 || this.filePathCallback == null) {
             super.onActivityResult(requestCode, resultCode, intent);
             return;
         }
        if (resultCode == RESULT_OK) {
            // A camera app given EXTRA_OUTPUT often returns no intent, so the file made in
            // createImageFile or createVideoFile is taken as the result.
            if (intent == null) {
                if (this.cameraFilePath != null) {
                    results = new Uri[]{Uri.parse("file:" + this.cameraFilePath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            // Fallback order: first the temp capture file, then a thumbnail bitmap in the "data"
            // extra, saved to disk. When neither exists, results stays null.
            if (results == null)
            {
                if(this.cameraFilePath != null){
                    results = new Uri[]{Uri.parse("file:" + this.cameraFilePath)};
                }else if (intent != null && intent.getExtras() != null) {
                    // The "data" extra is the small bitmap a capture app returns when it was not
                    // given an output file.
                    Bitmap photo = (Bitmap) intent.getExtras().get("data");

                    Uri tempUri = saveThumbnail(getApplicationContext(), photo);
                    results = tempUri == null ? null : new Uri[]{tempUri};
                }
            }
        }
        // When the result is not RESULT_OK, results stays null and the page is told nothing was
        // chosen. The field is cleared so a later result cannot answer a callback that is already
        // finished.
        this.filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
    }

    /**
     * Writes the bitmap as PNG to one fixed file, thumbnail.png, in the app's private "profile"
     * directory, replacing the previous one. Returns its file: URI, or null if writing fails.
     */
    public Uri saveThumbnail(Context context, Bitmap bitmap) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File mypath = new File(directory, "thumbnail.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return Uri.parse(mypath.toURI().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            HashMap<String, Integer> hashMap = new HashMap<>();
            hashMap.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            hashMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            hashMap.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            // An empty result array, which the platform sends when the request is interrupted,
            // leaves everything as it is.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    hashMap.put(permissions[i], grantResults[i]);
                }

                if (hashMap.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        hashMap.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        hashMap.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    resultMap.clear();
                    JSONArray permissionJSON = new JSONArray();
                    for (String permission : permissions) {
                        permissionJSON.put(permission);
                    }
                    resultMap.put("permission_denied", "1");
                    // Lists every permission from this request, granted or not, as a JSON array
                    // string, so the listener can see what was asked for.
                    resultMap.put("required_permissions", permissionJSON.toString());
                    showMessageDialog(getString(R.string.grant_permissions), getString(R.string.finish));
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the button is the only way out, and it ends the session
     * with whatever resultMap holds.
     */
    public void showMessageDialog(String message, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finishWithStatus("", false);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positive.setTextColor(Color.parseColor("#2B6AD8"));
        negative.setTextColor(Color.parseColor("#2B6AD8"));
    }

    /**
     * Reads the credentials again from the session instead of the fields set in onCreate. It asks
     * about the reference saved from the last server reply, and the answer comes back to this
     * activity's onSuccess or onFailure.
     */
    private void requestStatus() {
        String clientId = null;
        String secretKey = null;
        String accessToken = null;

        if (this.getClientId() != null)
            clientId = this.getClientId();
        if (this.getSecretKey() != null)
            secretKey = this.getSecretKey();
        if (this.getAccessToken() != null)
            accessToken = this.getAccessToken();

        // A false return means the check could not be sent, and the same no-connection dialog as
        // in startVerification is shown.
        if (!VerificationRequest.getInstance(clientId, secretKey, accessToken).checkStatus(this, reference, this)) {
            inProgress = false;
            resultMap.clear();
            resultMap.put("reference", "");
            resultMap.put("event", "");
            resultMap.put("error", "No Internet Connection");
            showResultDialog(
                    this.getString(R.string.no_internet_connection),
                    this.getString(R.string.no_internet_connection),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (session != null && session.getListener() != null) {
                                session.getListener().verificationStatus(resultMap);
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance does not hand out a destroyed activity.
        instance = null;
    }

    /**
     * Takes the class of the exception's top stack frame. The class of the cause's top frame is
     * used instead when it contains the package prefix tested below. An empty stack trace or a
     * missing cause throws inside a try, is ignored, and leaves that name as "".
     */
    private String getErrorClassName(Throwable e) {
        String className = "";
        String causeClassName = "";

        try {
            className = e.getStackTrace()[0].getClassName();
        } catch (Exception ex) {

        }
        try {
            causeClassName = e.getCause().getStackTrace()[0].getClassName();
        } catch (Exception ex) {

        }

        if (!causeClassName.isEmpty()) {
            if (causeClassName.contains("com.shufti.shuftipro"))
                className = causeClassName;
        }

        return className;
    }

    /**
     * Holds the URL to load and does all WebView setup in one run on the UI thread. The URL is
     * also handed to the chrome client for its origin checks.
     */
    private class WebViewLoadTask implements Runnable {
        final String url;
        WebViewLoadTask(String url) {
            this.url = url;
        }
        public void run() {
            webView.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
            // Asks for camera, storage and audio ahead of time, so a later capture or media
            // request from the page is less likely to fail.
            checkPermissions();
            webView.setWebViewClient(new VerificationWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(this.url);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            CookieManager.getInstance().setAcceptCookie(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Built from this task so the chrome client gets the URL of the page first loaded
            // here.
            FileChooserChromeClient webChromeClient = new FileChooserChromeClient(this);


            webView.setWebChromeClient(webChromeClient);
        }
    }

    /**
     * Answers the page's requests for camera or microphone access and its file inputs, using the
     * host activity's fields to pass the chosen file back.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        private final String pageUrl;

        FileChooserChromeClient(WebViewLoadTask webViewLoadTask) {
            this.pageUrl = webViewLoadTask.url;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isPageOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        private boolean isPageOrigin(Uri origin) {
            if (origin == null || pageUrl == null) {
                return false;
            }
            Uri page = Uri.parse(pageUrl);
            return page.getHost() != null
                    && page.getHost().equalsIgnoreCase(origin.getHost())
                    && page.getScheme() != null
                    && page.getScheme().equalsIgnoreCase(origin.getScheme());
        }

        /**
         * A callback still pending from an earlier request is answered with null first, because
         * the page waits until each callback gets a value.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = valueCallback;
            videoMode = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] types = fileChooserParams.getAcceptTypes();
                if (types.length > 0) {
                    // check that MIME type is contained in the array
                    if (Arrays.asList(types).contains("video/*")) {
                        videoMode = true;
                    }
                }
            }



            Intent captureIntent;
            File photoFile = null;
            Intent videoCaptureIntent = null;
            File videoFile = null;

                // In image mode captureIntent is created even when no camera app resolves it; the
                // temp file and output URI are added only when one does.
                if (!videoMode) {
                    captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (captureIntent.resolveActivity(getPackageManager()) != null) {
                        try {
                            photoFile = createImageFile();
                            //We define extra parameter called "PhotoPath".
                            captureIntent.putExtra("PhotoPath", cameraFilePath);


                        } catch (IOException e) {
                            Log.e(TAG, "Unable to create Image File", e);
                        }
                        //If image is created
                        if (photoFile != null) {
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this, fileProviderAuthority, photoFile));
                        }
                    }

            } else {
                videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (videoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        videoFile = createVideoFile();
                        //We define extra parameter called "PhotoPath".
                        videoCaptureIntent.putExtra("PhotoPath", cameraFilePath);


                    } catch (IOException e) {
                        Log.e(TAG, "Unable to create Image File", e);
                    }
                    //If video file is created
                    if (videoFile != null) {
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this, fileProviderAuthority, videoFile));
                    }
                }

                // In video mode the chooser's extra entry is the video intent, so the image intent
                // is left null.
                captureIntent = null;

            }

            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            if (!videoMode) {
                // Image mode lets the gallery return any file type, while video mode limits it to
                // videos.
                galleryIntent.setType("*/*");
            } else {
                galleryIntent.setType("video/*");
            }


            Intent[] captureIntentArray;


            // Puts the one capture intent next to the gallery picker, so the chooser offers both.
            if (videoCaptureIntent != null) {

                captureIntentArray = new Intent[]{videoCaptureIntent};
            } else {
                captureIntentArray = new Intent[]{captureIntent};
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            // Multiple selection is requested, but onActivityResult reads only the single data
            // URI.
            chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntentArray);
            // With capture enabled, the empty VmPolicy replaces any VM policy set earlier, and the
            // capture intent is launched directly with no chooser or gallery. If that throws, the
            // code falls through to the chooser.
            if (captureEnabled) {
                try {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    if (!videoMode) {
                        startActivityForResult(captureIntent, 1);
                    } else {
                        startActivityForResult(videoCaptureIntent, 1);
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Request code 1 ties the result back to onActivityResult, which then answers
            // filePathCallback.
            startActivityForResult(chooserIntent, 1);
            return true;
        }
    }
    /**
     * Runs on the UI thread. It creates the result dialog, stores it in the dialog field the close
     * handlers read, and shows it.
     */
    private class DialogShowTask implements Runnable {
        final AlertDialog.Builder builder;
        final ImageView closeIcon;
        DialogShowTask(AlertDialog.Builder builder, ImageView closeIcon) {
            this.builder = builder;
            this.closeIcon = closeIcon;
        }
        public void run() {
            dialog = this.builder.create();
            dialog.setCancelable(true);
            // Back cancels the dialog, while a touch outside does not, so the close path runs only
            // on purpose.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.show();
        }
    }
    /**
     * Static, so it holds only the task it was given. Cancelling the dialog clicks the task's
     * close icon and runs the same completion action as tapping it.
     */
    private static class DialogCancelListener implements DialogInterface.OnCancelListener {
        final DialogShowTask task;
        DialogCancelListener(DialogShowTask dialogShowTask) {
            this.task = dialogShowTask;
        }

        public void onCancel(DialogInterface dialogInterface) {
            this.task.closeIcon.performClick();
        }
    }
}
