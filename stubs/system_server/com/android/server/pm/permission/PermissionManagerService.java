// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm.permission;

import com.android.server.permission.access.permission.PermissionService;

public final class PermissionManagerService {
    final Object mPermissionManagerServiceImpl;

    public PermissionManagerService(PermissionService implementation) {
        mPermissionManagerServiceImpl = implementation;
    }

    public final class PermissionManagerServiceInternalImpl {
        int[] getGidsForUid(int uid) {
            return ((PermissionService) mPermissionManagerServiceImpl).getGidsForUid(uid);
        }
    }
}
