package com.solvania.sdk.request;

public interface SessionStore {
    /**
     * Interface fields are implicitly public static final. There is one instance for the whole
     * process; only its contents change.
     */
    VerificationData request = new VerificationData();

    /**
     * The failure message that the result screen shows for a declined verification.
     */
    class VerificationMessages {
        private static String failureMessage;

        public static String getFailureMessage() {
            return failureMessage;
        }

        public static void setFailureMessage(String message) {
            failureMessage = message;
        }
    }
}
