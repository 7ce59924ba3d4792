package com.solvania.sdk.listeners;

/**
 * Interface provide notifier for data retrieve.
 */
public interface DataListener {
    /**
     * Receives the retrieved data as a single string.
     */
    void onData(String response);
}
