// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.permission.access;

import java.util.HashMap;
import java.util.Map;

public final class AccessState {
    final Map<Integer, int[]> gids = new HashMap<>();
}
