/*
 * Declares three restriction kinds; their use lies in other code.
 */
package net.renvezo.installoptimization

enum class DexRestriction {
    DEBUGGABLE,
    VM_SAFE_MODE,
    EMBEDDED_DEX,
}
