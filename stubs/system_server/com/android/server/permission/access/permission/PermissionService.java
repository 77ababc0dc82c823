// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.permission.access.permission;

import com.android.server.permission.access.AccessCheckingService;

public final class PermissionService {
    final AccessCheckingService service;
    /** How often gids were computed. */
    public int gidLookups;

    public PermissionService(AccessCheckingService service) {
        this.service = service;
    }

    public int[] getGidsForUid(int uid) {
        gidLookups++;
        return service.gids(uid);
    }
}
