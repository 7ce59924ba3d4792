/*
 * Starts an identity-verification flow from the caller's activity. The entry method packs the
 * request, auth and config JSON, the parent activity and the listener into a
 * ShuftiVerificationRequestModel. It then reports the request details through
 * HttpConnectionHandler and opens one of two verification activities. The model reaches that
 * activity through IntentHelper under a string key, not through Intent extras. Capture is on when
 * setCaptureEnabled(true) was called on the same instance beforehand, or when the config asks for
 * it.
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
import com.solvania.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Shuftipro {
    private static Shuftipro shuftipro = null;
    private boolean isCaptureEnabled = false;

    /**
     * Builds a new instance on every call and overwrites the static field, so a flag set on an
     * earlier instance does not carry over; call setCaptureEnabled on the returned object before
     * shuftiproVerification.
     */
    public static Shuftipro getInstance() {
        shuftipro = new Shuftipro();
        return shuftipro;
    }

    public void shuftiproVerification(JSONObject requestedObject, JSONObject authObject, JSONObject configObject, Activity parentActivity, ShuftiVerifyListener listener) {
        ShuftiVerificationRequestModel verificationRequestModel = new ShuftiVerificationRequestModel();

        verificationRequestModel.setJsonObject(requestedObject);
        verificationRequestModel.setAuthObject(authObject);

        // With no config, fills a default whose open_webview, asyncRequest and captureEnabled are
        // all false, which routes to ShuftiVerifyActivity.
        if(configObject == null) {
            try {
                JSONObject configObj = new JSONObject();
                configObj.put("open_webview", false);
                configObj.put("asyncRequest", false);
                configObj.put("captureEnabled", false);
                configObject = configObj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        verificationRequestModel.setConfigObject(configObject);
        verificationRequestModel.setParentActivity(parentActivity);
        verificationRequestModel.setShuftiVerifyListener(listener);
        // Starts false so that, unless setCaptureEnabled(true) was called, a missing or
        // non-boolean captureEnabled, which makes getBoolean throw below, leaves capture off.
        verificationRequestModel.setCaptureEnabled(false);

        try {
            // Any failure here, including a null requestedObject, is swallowed so the verification
            // screen still opens.
            HttpConnectionHandler.getInstance().sendRequestDetails(requestedObject.toString(), configObject.toString(), Utils.getSDKVersion(), Build.MODEL, String.valueOf(Build.VERSION.SDK_INT));
        } catch (Exception e) {

        }

        try {
            // The instance flag short-circuits the check, so when it is true, captureEnabled in
            // the config is never read and cannot throw.
            if(isCaptureEnabled || configObject.getBoolean("captureEnabled")){
                verificationRequestModel.setCaptureEnabled(true);
            }else{
                verificationRequestModel.setCaptureEnabled(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent;
        // Routing: open_webview absent, empty or false opens ShuftiVerifyActivity; true opens
        // ShuftiVerifyActivityOnsite. A non-empty value that is not a boolean reads as false.
        if(verificationRequestModel.getConfigObject().has("open_webview")){
            try {
                // getString also returns non-string values as text, so a boolean false reads as
                // "false" and falls through to the optBoolean check.
                String webView = verificationRequestModel.getConfigObject().getString("open_webview");
                if(webView.length() == 0) {
                    IntentHelper.getInstance().insertObject("key_data", verificationRequestModel);
                    intent = new Intent(parentActivity, ShuftiVerifyActivity.class);
                    parentActivity.startActivity(intent);
                }else {
                    if (verificationRequestModel.getConfigObject().optBoolean("open_webview")) {
                        // The onsite route stores the model under key_datas, while each
                        // ShuftiVerifyActivity route uses key_data, so each key must stay paired
                        // with the activity started next to it.
                        IntentHelper.getInstance().insertObject("key_datas", verificationRequestModel);
                        intent = new Intent(parentActivity, ShuftiVerifyActivityOnsite.class);
                        parentActivity.startActivity(intent);
                    } else {
                        IntentHelper.getInstance().insertObject("key_data", verificationRequestModel);
                        intent = new Intent(parentActivity, ShuftiVerifyActivity.class);
                        parentActivity.startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            IntentHelper.getInstance().insertObject("key_data", verificationRequestModel);
            intent = new Intent(parentActivity, ShuftiVerifyActivity.class);
            parentActivity.startActivity(intent);
        }

    }

    /**
     * Forces capture on for this instance's next verification regardless of the config; false
     * leaves the config's captureEnabled in charge.
     */
    public void setCaptureEnabled(boolean captureEnabled) {
        isCaptureEnabled = captureEnabled;
    }
}
