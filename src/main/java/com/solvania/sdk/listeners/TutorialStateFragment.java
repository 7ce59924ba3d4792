/*
 * Exposes an int tutorial type and a video-capture request keyed by screen type and challenge id.
 */
package com.solvania.sdk.listeners;

public interface TutorialStateFragment {
    int  getTypeofTutorial();
    void captureVideo(int screenType, String challengeId);
}
