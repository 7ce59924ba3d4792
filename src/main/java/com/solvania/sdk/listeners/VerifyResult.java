/*
 * Parcelable callback exposing a status code and reporting state, type, action, value.
 */
package com.solvania.sdk.listeners;

import android.os.Parcelable;

public interface VerifyResult extends Parcelable {
    int getStatusCode();

    void onResult(int state, String type, String action, String value);

}
