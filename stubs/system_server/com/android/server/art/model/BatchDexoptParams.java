// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.art.model;

import java.util.List;

public final class BatchDexoptParams {
    private final List<String> mPackages;
    private final DexoptParams mDexoptParams;

    private BatchDexoptParams(List<String> packages, DexoptParams dexoptParams) {
        mPackages = List.copyOf(packages);
        mDexoptParams = dexoptParams;
    }

    public List<String> getPackages() {
        return mPackages;
    }

    public DexoptParams getDexoptParams() {
        return mDexoptParams;
    }

    public static final class Builder {
        private final List<String> mPackages;
        private final DexoptParams mDexoptParams;

        public Builder(List<String> packages, DexoptParams dexoptParams) {
            mPackages = packages;
            mDexoptParams = dexoptParams;
        }

        public BatchDexoptParams build() {
            return new BatchDexoptParams(mPackages, mDexoptParams);
        }
    }
}
