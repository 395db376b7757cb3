/*
 * Static shortcuts to android.util.Log at verbose and error level, always under one fixed tag.
 */
package com.priberel.mdrecharge.Utils;

import android.util.Log;

public class L {
    private static final String TAG = "MDRecharge";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
