/*
 * Plain holder for a request-processing flag, starting false, and a consent string, starting null,
 * each with a bare getter and setter.
 */
package com.solvania.sdk.Singelton;

public class Data {

    boolean request_processing;
    String consentSup;

    public String getConsentSup() {
        return consentSup;
    }

    public void setConsentSup(String consentSup) {
        this.consentSup = consentSup;
    }

    public boolean isRequest_processing() {
        return request_processing;
    }

    public void setRequest_processing(boolean request_processing) {
        this.request_processing = request_processing;
    }
}
