// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm.pkg;

public final class PackageState {
    private final AndroidPackage mPackage;

    public PackageState(AndroidPackage androidPackage) {
        mPackage = androidPackage;
    }

    public AndroidPackage getAndroidPackage() {
        return mPackage;
    }
}
