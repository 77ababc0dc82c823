// Stand-in for a class of a Samsung phone's system_server (compiled apart, loaded child-first by the
// module start): the member the module looks up, with a plain body.
package com.samsung.android.server.pm.install;

public final class ThermalInstallThrottlingUtils {
    /** A warm phone holds installs back three seconds for each thermal status step. */
    static long getInstallDelayByThermal(int thermalStatus) {
        return Math.max(0, thermalStatus) * 3000L;
    }
}
