// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.art.model;

/**
 * Holds one dexopt's reason, flags, compiler filter and priority class, set through its Builder.
 * This stub's build() checks nothing, whereas ART's throws IllegalArgumentException for an empty
 * reason or an invalid compiler filter.
 */
public final class DexoptParams {
    private final String mReason;
    private final int mFlags;
    private final String mCompilerFilter;
    private final int mPriorityClass;

    private DexoptParams(Builder builder) {
        mReason = builder.mReason;
        mFlags = builder.mFlags;
        mCompilerFilter = builder.mCompilerFilter;
        mPriorityClass = builder.mPriorityClass;
    }

    public String getReason() {
        return mReason;
    }

    public String getCompilerFilter() {
        return mCompilerFilter;
    }

    public int getPriorityClass() {
        return mPriorityClass;
    }

    public Builder toBuilder() {
        return new Builder(mReason, mFlags).setCompilerFilter(mCompilerFilter).setPriorityClass(mPriorityClass);
    }

    @Override
    public String toString() {
        return "DexoptParams{reason=" + mReason + ", compilerFilter=" + mCompilerFilter
                + ", priorityClass=" + mPriorityClass + ", flags=" + mFlags + "}";
    }

    public static final class Builder {
        private final String mReason;
        private final int mFlags;
        private String mCompilerFilter = "verify";
        private int mPriorityClass = ArtFlags.PRIORITY_INTERACTIVE;

        public Builder(String reason, int flags) {
            mReason = reason;
            mFlags = flags;
        }

        public Builder setCompilerFilter(String compilerFilter) {
            mCompilerFilter = compilerFilter;
            return this;
        }

        public Builder setPriorityClass(int priorityClass) {
            mPriorityClass = priorityClass;
            return this;
        }

        public DexoptParams build() {
            return new DexoptParams(this);
        }
    }
}
