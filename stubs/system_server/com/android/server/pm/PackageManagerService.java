// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import android.os.Handler;
import android.os.Looper;

public final class PackageManagerService {
    static final int WRITE_SETTINGS = 13;
    final Object mLock = new Object();
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /** How often the settings were written. */
    public int settingsWrites;

    /** Schedules a settings write unless one is pending. */
    void writeSettingsLPrTEMP(boolean sync) {
        if (sync) {
            writeSettings(true);
        } else if (!mHandler.hasMessages(WRITE_SETTINGS)) {
            mHandler.sendEmptyMessageDelayed(WRITE_SETTINGS, 10_000);
        }
    }

    /** Writes the settings now, in place of a pending write. */
    void writeSettings(boolean sync) {
        mHandler.removeMessages(WRITE_SETTINGS);
        settingsWrites++;
    }
}
