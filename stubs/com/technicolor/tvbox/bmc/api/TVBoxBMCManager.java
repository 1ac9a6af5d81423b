// Stand-in for outside code that can't be had: the TV box's device service (BMC) client.
package com.technicolor.tvbox.bmc.api;

import android.content.Context;
import android.util.Log;

/** Stand-in for the TV box's device service: registering an app only logs it. */
public final class TVBoxBMCManager {
    private TVBoxBMCManager() {
    }

    public static void registService(Context context) {
        Log.i("TVBoxBMCManager", "registService: " + context.getPackageName());
    }
}
