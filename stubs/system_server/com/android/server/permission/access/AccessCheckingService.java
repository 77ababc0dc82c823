// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.permission.access;

public final class AccessCheckingService {
    volatile AccessState state = new AccessState();

    public int[] gids(int uid) {
        return state.gids.getOrDefault(uid, new int[0]).clone();
    }

    /** Grants gids to a uid in a new state, as a permission change does. */
    public void grant(int uid, int... gids) {
        AccessState next = new AccessState();
        next.gids.putAll(state.gids);
        next.gids.put(uid, gids.clone());
        state = next;
    }
}
