/*
 * Starts an identity verification flow from a host Activity. shuftiproVerification packs the
 * request, auth and config JSON, the Activity and the listener into one request model. It then
 * sends a best-effort diagnostic report and decides the capture mode. Finally it hands the model
 * to IntentHelper and starts one of two screens, chosen by the config's "open_webview" value.
 * setCaptureEnabled must be called on the same instance before shuftiproVerification to take
 * effect.
 */
package com.solvania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;
import com.solvania.sdk.cloud.HttpConnectionHandler;
import com.solvania.sdk.helpers.IntentHelper;
import com.solvania.sdk.listeners.ShuftiVerifyListener;
import com.solvania.sdk.models.ShuftiVerificationRequestModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Shuftipro {

    private static Shuftipro shuftipro = null;
    /**
     * When true, capture is on whatever the config says, and the config's "captureEnabled" key is
     * not read at all, because the || stops early.
     */
    private boolean isCaptureEnabled = false;

    /**
     * Builds a new instance on every call, so a capture setting made on an earlier instance does
     * not carry over.
     */
    public static Shuftipro getInstance(){
        shuftipro = new Shuftipro();
        return shuftipro;
    }


    /**
     * Handling verification request
     */

    public void shuftiproVerification(JSONObject requestedObject,
                                      JSONObject authObject,
                                      JSONObject configObject,
                                      Activity parentActivity,
                                      ShuftiVerifyListener shuftiVerifyListener)
    {
        ShuftiVerificationRequestModel shuftiVerificationRequestModel = new ShuftiVerificationRequestModel();
        shuftiVerificationRequestModel.setJsonObject(requestedObject);
        shuftiVerificationRequestModel.setAuthObject(authObject);
        shuftiVerificationRequestModel.setConfigObject(configObject);
        shuftiVerificationRequestModel.setParentActivity(parentActivity);
        shuftiVerificationRequestModel.setShuftiVerifyListener(shuftiVerifyListener);
        // Stays false, unless setCaptureEnabled(true) was called, when configObject has no usable
        // "captureEnabled" value, since getBoolean then throws and that exception is caught below.
        shuftiVerificationRequestModel.setCaptureEnabled(false);




        // Any exception here, including one from a null request or config, is swallowed, so the
        // report never blocks the flow below.
        try {
            String requestJson = requestedObject.toString();
            String libraryVersion = "Detail message, android_all_in_one_11, v.1.0.3";
            String configJson = configObject.toString();
            String phoneModel = Build.MODEL;
            String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            // Sends the request and config JSON with a fixed library label, the device model and
            // the Android SDK level.
            HttpConnectionHandler.getInstance().sendStacktraceReportKotlinDetails(requestJson,configJson, libraryVersion,phoneModel,androidVersion);
        } catch (Exception e) {
        }

        try {
            // Only JSONException is caught here, so a null configObject fails, here or at the
            // open_webview check below, instead of being ignored.
            if(isCaptureEnabled || configObject.getBoolean("captureEnabled")) {
                shuftiVerificationRequestModel.setCaptureEnabled(true);
            }else {
                shuftiVerificationRequestModel.setCaptureEnabled(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(shuftiVerificationRequestModel.getConfigObject().has("open_webview")){
            try {
                // A boolean true in the config comes back here as the text "true", length 4, so
                // optBoolean decides and opens the onsite screen.
                String webView = shuftiVerificationRequestModel.getConfigObject().getString("open_webview");
                // An empty value opens the standard screen. "true" or "false" choose below, and
                // any other text reads as false.
                if(webView.length() == 0){
                    IntentHelper.getInstance().insertObject("key_data", shuftiVerificationRequestModel);
                    Intent go = new Intent(parentActivity, ShuftiVerifyActivity.class);
                    parentActivity.startActivity(go);

                }else {
                    if (shuftiVerificationRequestModel.getConfigObject().optBoolean("open_webview")) {
                        // The model travels through IntentHelper, not the Intent. The onsite
                        // screen uses the key "key_datas" and the standard screen uses "key_data".
                        IntentHelper.getInstance().insertObject("key_datas", shuftiVerificationRequestModel);
                        Intent go = new Intent(parentActivity, ShuftiVerifyActivityOnsite.class);
                        parentActivity.startActivity(go);
                    } else {
                        IntentHelper.getInstance().insertObject("key_data", shuftiVerificationRequestModel);
                        Intent go = new Intent(parentActivity, ShuftiVerifyActivity.class);
                        parentActivity.startActivity(go);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {

            IntentHelper.getInstance().insertObject("key_data", shuftiVerificationRequestModel);
            Intent go = new Intent(parentActivity, ShuftiVerifyActivity.class);
            parentActivity.startActivity(go);
        }
    }

    /**
     * True forces capture on, while false leaves the choice to the config's "captureEnabled".
     */
    public void setCaptureEnabled(boolean captureEnabled) {
        isCaptureEnabled = captureEnabled;
    }
}
