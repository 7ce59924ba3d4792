/*
 * Mutable holder for one verification's settings: an enabled flag that defaults to false, a
 * listener, and the request, response and result JSON objects. Setters store what they are given
 * without checks, and getters return those same references. attachActivity does nothing with its
 * argument.
 */
package com.solvania.sdk.request2;

import android.app.Activity;

import com.solvania.sdk.listeners.ShuftiVerifyListener;

import org.json.JSONObject;

public class VerifyConfig {
    private boolean enabled = false;
    private ShuftiVerifyListener listener;

    /**
     * The three JSON objects stay null until their setters are called.
     */
    private JSONObject requestJson;
    private JSONObject responseJson;
    private JSONObject resultJson;

    public void attachActivity(Activity activity) {
    }

    public ShuftiVerifyListener getListener() {
        return listener;
    }

    public void setListener(ShuftiVerifyListener listener) {
        this.listener = listener;
    }

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
