/*
 * Declares two no-argument callbacks, one to continue and one to cancel a response.
 */
package com.solvania.sdk.listeners;

public interface ConsentListner {


    void continueResponse();
    void  cancelResponse();
}
