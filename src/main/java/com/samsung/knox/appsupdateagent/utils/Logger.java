package com.samsung.knox.appsupdateagent.utils;

import android.util.Log;

/**
 * Writes the agent's log lines to the platform log.
 */
public class Logger {

    public static void write(String tag, String msg) {
        // Every line goes out at info level, whatever the debug state.
        Log.i(tag, msg);
    }
}
