package com.solvania.sdk.request;

import android.webkit.WebView;

/**
 * Holds the request JSON text, the options JSON text, the configuration and the verification data
 * as strings, each read back through a getter after its setter stores it. Shuftipro fills in the
 * options and request JSON on the shared SessionStore.request instance before it starts a
 * verification screen.
 */
public class VerificationData {
    String configuration, verificationData;
    WebView webView;
    String requestJson;
    String optionsJson;

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }



    public void setPayload(String payload) {
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setCaptureEnabled(boolean b) {
    }

    public String getVerificationData() {
        return verificationData;
    }

    public void setVerificationData(String verificationData) {
        this.verificationData = verificationData;
    }
}
