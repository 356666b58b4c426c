// Replacement for the maker's logging plug-in, which can't be had here: it writes each message to
// Android's log.
package com.lorbevex.vp_log;

import android.util.Log;

public final class VPLogApi {
    private VPLogApi() {}

    public static void fileTag(String tag, String message) {
        Log.i(tag, message);
    }
}
