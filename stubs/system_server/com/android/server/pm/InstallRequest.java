// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

public final class InstallRequest {
    final InstallArgs mInstallArgs;
    final String mName;
    final int mSessionId;

    public InstallRequest(String name, int sessionId, String dexoptCompilerFilter) {
        mName = name;
        mSessionId = sessionId;
        mInstallArgs = new InstallArgs(dexoptCompilerFilter);
    }
}
