// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.art.model;

public final class ArtFlags {
    public static final int FLAG_FOR_PRIMARY_DEX = 1;
    public static final int PRIORITY_BACKGROUND = 40;
    public static final int PRIORITY_INTERACTIVE = 60;
    public static final int PRIORITY_INTERACTIVE_FAST = 80;
}
