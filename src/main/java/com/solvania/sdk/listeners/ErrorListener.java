/*
 * Callback that receives an error described as one string.
 */
package com.solvania.sdk.listeners;

public interface ErrorListener {
    void onError(String error);
}
