package com.solvania.sdk.listeners;

import java.util.HashMap;

/**
 * The host app's listener: receives the verification's result map when a flow ends.
 */
public interface ShuftiVerifyListener {
    void verificationStatus(HashMap<String, String> responseSet);
}
