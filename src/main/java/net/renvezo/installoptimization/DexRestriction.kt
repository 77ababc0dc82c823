package net.renvezo.installoptimization

/**
 * Dex restrictions; a when expression must cover all three.
 */
internal enum class DexRestriction {
    DEBUGGABLE,
    VM_SAFE_MODE,
    EMBEDDED_DEX,
}
