package com.solvania.sdk.activities;

import android.support.v4.content.FileProvider;

/**
 * A custom FileProvider.
 */
public class MyFileProvider extends FileProvider {}
