// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.art;

import android.os.CancellationSignal;
import com.android.server.art.model.ArtFlags;
import com.android.server.art.model.BatchDexoptParams;
import com.android.server.art.model.DexoptParams;
import com.android.server.art.model.DexoptResult;
import com.android.server.pm.PackageManagerLocal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ArtManagerLocal {
    /** Each package compiled, as "NAME FILTER PRIORITY". */
    public final List<String> compiled = new CopyOnWriteArrayList<>();

    public DexoptResult dexoptPackage(PackageManagerLocal.FilteredSnapshot snapshot, String packageName, DexoptParams params) {
        return dexoptPackage(snapshot, packageName, params, new CancellationSignal());
    }

    public DexoptResult dexoptPackage(PackageManagerLocal.FilteredSnapshot snapshot, String packageName,
            DexoptParams params, CancellationSignal cancellationSignal) {
        if (cancellationSignal.isCanceled()) return new DexoptResult(DexoptResult.DEXOPT_CANCELLED);
        if (snapshot.getPackageState(packageName) == null) return new DexoptResult(DexoptResult.DEXOPT_FAILED);
        compiled.add(packageName + " " + params.getCompilerFilter() + " " + params.getPriorityClass());
        return new DexoptResult(DexoptResult.DEXOPT_PERFORMED);
    }

    /** A background batch compiles every package with speed-profile. */
    public BatchDexoptParams getBatchDexoptParams(PackageManagerLocal.FilteredSnapshot snapshot, String reason,
            CancellationSignal cancellationSignal) {
        DexoptParams params = new DexoptParams.Builder(reason, ArtFlags.FLAG_FOR_PRIMARY_DEX)
                .setCompilerFilter("speed-profile")
                .setPriorityClass(ArtFlags.PRIORITY_BACKGROUND)
                .build();
        return new BatchDexoptParams.Builder(snapshot.getPackageNames(), params).build();
    }
}
