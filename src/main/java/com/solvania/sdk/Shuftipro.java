package com.solvania.sdk;

import android.app.Activity;
import android.content.Intent;

import com.solvania.sdk.fragment.DataStore;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;
import com.solvania.sdk.request.SessionStore;
import com.solvania.sdk.request.VerificationData;
import com.solvania.sdk.request2.VerifyConfig;
import com.solvania.sdk.listeners.ShuftiVerifyListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point that turns the caller's request, response and option JSON into a VerifyConfig and
 * starts the matching verification activity.
 */
public class Shuftipro {

    /**
     * Each call builds a fresh instance and overwrites the static field, so two calls never return
     * the same object.
     */
    public static Shuftipro getInstance() {
        shuftipro = new Shuftipro();
        return shuftipro;
    }

    private static Shuftipro shuftipro;

    private boolean isCaptureEnabled=false;

    public void shuftiproVerification(JSONObject requestJson, JSONObject responseJson, JSONObject resultJson, Activity activity,
                                      ShuftiVerifyListener listener){
        VerifyConfig config = new VerifyConfig();
        config.setRequestJson(requestJson);
        config.setResponseJson(responseJson);
        // Null or empty options fall back to these defaults; with open_webview false and
        // captureEnabled false, the flow goes to ShuftiVerifyActivity, with capture disabled
        // unless setCaptureEnabled(true) was called.
        if(resultJson==null || resultJson.length()==0){
            try {
                JSONObject defaults = new JSONObject();
                defaults.put("open_webview", false);
                defaults.put("asyncRequest", false);
                defaults.put("captureEnabled", false);
                defaults.put("encryptRequest", false);
                defaults.put("autoCapture", true);
                resultJson = defaults;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        config.setResultJson(resultJson);
        config.attachActivity(activity);
        config.setListener(listener);
        // Disabled up front so that, unless setCaptureEnabled(true) was called, a missing or
        // non-boolean captureEnabled, which makes getBoolean throw below, leaves capture off.
        config.setEnabled(false);

        // SessionStore.request is one shared instance, so each call overwrites the strings stored
        // by the previous call. requestJson must not be null here.
        VerificationData request = SessionStore.request;
        request.setOptionsJson(resultJson.toString());
        request.setRequestJson(requestJson.toString());

        try {
            if(isCaptureEnabled || resultJson.getBoolean("captureEnabled")) {
                config.setEnabled(true);
            }else{
                config.setEnabled(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (config.getResultJson().has("open_webview")) {
            try {
                // getString turns a boolean into text, so false gives "false" with length 5. Only
                // a literal empty string takes this branch. A non-empty value that is neither a
                // boolean nor "true"/"false" reads as false and opens ShuftiVerifyActivity.
                if (config.getResultJson().getString("open_webview").length() == 0 ) {
                    DataStore.getInstance().put("key_data", config);
                    activity.startActivity(new Intent(activity, ShuftiVerifyActivity.class));
                } else if (config.getResultJson().optBoolean("open_webview")) {
                    // The onsite activity is handed the config under "key_datas", not "key_data".
                    DataStore.getInstance().put("key_datas", config);
                    activity.startActivity(new Intent(activity, ShuftiVerifyActivityOnsite.class));
                } else {
                    DataStore.getInstance().put("key_data", config);
                    activity.startActivity(new Intent(activity, ShuftiVerifyActivity.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DataStore.getInstance().put("key_data", config);
            activity.startActivity(new Intent(activity, ShuftiVerifyActivity.class));
        }

    }

    public void setCaptureEnabled(boolean captureEnabled){
        isCaptureEnabled=captureEnabled;
    }
}
