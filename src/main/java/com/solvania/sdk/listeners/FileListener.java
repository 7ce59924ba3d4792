package com.solvania.sdk.listeners;

import java.io.File;

public interface FileListener {
    /**
     * Receives the saved file together with the name it was saved under.
     */
    void onFileSaved(File file, String fileName);
}
