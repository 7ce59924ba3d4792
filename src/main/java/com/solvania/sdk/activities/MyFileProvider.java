package com.solvania.sdk.activities;

import androidx.core.content.FileProvider;

/**
 * A custom FileProvider.
 */
public class MyFileProvider extends FileProvider {}
