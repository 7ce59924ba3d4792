/*
 * Two callbacks, each taking one string: the response on success or an error message.
 */
package com.solvania.sdk.listeners;

public interface NetworkListener {
      void successResponse(String response);
      void errorResponse(String errorMessage);
}
