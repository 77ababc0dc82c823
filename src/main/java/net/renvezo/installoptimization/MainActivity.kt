package net.renvezo.installoptimization

/**
 * The when must cover every status, so a new status breaks the build until it has a label.
 */
val DexStatus.displayLabel: Int
    get() = when (this) {
        DexStatus.FULL -> R.string.dex_full
        DexStatus.PROFILE -> R.string.dex_profile
        DexStatus.PARTIAL -> R.string.dex_partial
        DexStatus.UNCOMPILED -> R.string.dex_uncompiled
        DexStatus.NO_DEX -> R.string.dex_no_code
        DexStatus.UNKNOWN -> R.string.dex_unknown
    }
