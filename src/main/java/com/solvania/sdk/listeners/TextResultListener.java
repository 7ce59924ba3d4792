package com.solvania.sdk.listeners;

/**
 * Receives the server's answer to a verification request.
 */
public interface TextResultListener {
    /**
     * Notify with the answer's text once successful.
     */
    void onSuccess(String text);

    /**
     * Notify for any failure, with the answer's text or the error.
     */
    void onFailure(String error);
}
