// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm.pkg;

import java.util.List;

public final class AndroidPackage {
    private final List<AndroidPackageSplit> mSplits;

    public AndroidPackage(List<AndroidPackageSplit> splits) {
        mSplits = splits;
    }

    public List<AndroidPackageSplit> getSplits() {
        return mSplits;
    }
}
