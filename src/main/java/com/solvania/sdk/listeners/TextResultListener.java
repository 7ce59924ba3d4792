package com.solvania.sdk.listeners;

/**
 * interface to notified callback if it's successful or not for encryption and decryption.
 */
public interface TextResultListener {
    /**
     * Notify with decrypted or encrypted text once successful.
     */
    void onSuccess(String text);

    /**
     * Notify for any failure happening during encryption or decryption.
     */
    void onFailure(String error);
}
