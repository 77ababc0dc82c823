// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import java.util.ArrayList;
import java.util.List;

public final class InstallPackageHelper {
    final PackageManagerService mPm;
    /** The packages registered so far. */
    public final List<String> registered = new ArrayList<>();

    public InstallPackageHelper(PackageManagerService pm) {
        mPm = pm;
    }

    /** Registers the installed packages, then schedules a settings write. */
    void commitPackagesLocked(List<InstallRequest> requests, int[] allUsers) {
        for (InstallRequest request : requests) registered.add(request.mName);
        Hooked.call(mPm, "writeSettingsLPrTEMP", new Class<?>[] {boolean.class}, false);
    }
}
