// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

final class InstallArgs {
    final String mDexoptCompilerFilter;

    InstallArgs(String dexoptCompilerFilter) {
        mDexoptCompilerFilter = dexoptCompilerFilter;
    }
}
