/*
 * Thin static wrappers over android.util.Log. The tests read the SDK's error messages back by
 * filtering on this tag.
 */
package com.ca.mdo;

import android.util.Log;

/**
 * The SDK's logger: every message goes to android.util.Log under one tag.
 */
class CALog {
    private static final String TAG = "CAMobileDevOps";

    static void d(String msg) {
        Log.d(TAG, msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }

    static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
