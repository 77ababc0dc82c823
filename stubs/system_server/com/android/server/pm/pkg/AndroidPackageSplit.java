// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm.pkg;

public final class AndroidPackageSplit {
    private final boolean mHasCode;

    public AndroidPackageSplit(boolean hasCode) {
        mHasCode = hasCode;
    }

    public boolean isHasCode() {
        return mHasCode;
    }
}
