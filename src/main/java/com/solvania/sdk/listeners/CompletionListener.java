/*
 * Callbacks reporting when an operation starts and when it completes.
 */
package com.solvania.sdk.listeners;

public interface CompletionListener {
    void onStarted();
    void onCompleted();
}
