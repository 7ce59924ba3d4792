/*
 * Holds one consent string value, read and written through its getter and setter.
 */
package com.solvania.sdk.Singelton;

public class Data {
    String consentSup;


    public String getConsentSup() {
        return consentSup;
    }

    public void setConsentSup(String consentSup) {
        this.consentSup = consentSup;
    }
}
