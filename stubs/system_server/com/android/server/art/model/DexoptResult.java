// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.art.model;

public final class DexoptResult {
    public static final int DEXOPT_SKIPPED = 10;
    public static final int DEXOPT_PERFORMED = 20;
    public static final int DEXOPT_FAILED = 30;
    public static final int DEXOPT_CANCELLED = 40;
    private final int mFinalStatus;

    public DexoptResult(int finalStatus) {
        mFinalStatus = finalStatus;
    }

    public int getFinalStatus() {
        return mFinalStatus;
    }
}
