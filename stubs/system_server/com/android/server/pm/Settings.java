// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import com.android.server.pm.permission.PermissionManagerService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Settings {
    private final PermissionManagerService.PermissionManagerServiceInternalImpl mPermissions;
    private final int[] mUids;
    /** The package list's lines as last written: uid and gids. */
    public final List<String> packageList = new ArrayList<>();

    public Settings(PermissionManagerService.PermissionManagerServiceInternalImpl permissions, int[] uids) {
        mPermissions = permissions;
        mUids = uids;
    }

    /** Writes each package's uid and gids. */
    void writePackageListLPrInternal(int userId) {
        packageList.clear();
        for (int uid : mUids) {
            Object gids = Hooked.call(mPermissions, "getGidsForUid", new Class<?>[] {int.class}, uid);
            packageList.add(uid + " " + Arrays.toString((int[]) gids));
        }
    }
}
