// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import android.os.SystemProperties;
import com.android.server.art.model.ArtFlags;
import com.android.server.art.model.DexoptParams;

public final class DexOptHelper {
    /** An install compiles with its explicit filter, else with the filter that pm.dexopt.install names. */
    static DexoptParams getDexoptParamsByInstallRequest(InstallRequest request) {
        String filter = request.mInstallArgs.mDexoptCompilerFilter;
        return new DexoptParams.Builder("install", ArtFlags.FLAG_FOR_PRIMARY_DEX)
                .setCompilerFilter(filter != null ? filter : SystemProperties.get("pm.dexopt.install", "speed-profile"))
                .setPriorityClass(ArtFlags.PRIORITY_INTERACTIVE)
                .build();
    }
}
