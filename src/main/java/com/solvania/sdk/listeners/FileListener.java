package com.solvania.sdk.listeners;

import java.io.File;

public interface FileListener {
    /**
     * Receives the saved file together with its content as Base64.
     */
    void onFileSaved(File file, String base64);
}
