package com.solvania.sdk.request;

public interface SessionStore {
    /**
     * Interface fields are implicitly public static final. There is one instance for the whole
     * process; only its contents change.
     */
    VerificationData request = new VerificationData();
}
