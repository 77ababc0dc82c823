/*
 * Compilation states an app can be listed with, including no-code and unknown.
 */
package net.renvezo.installoptimization

enum class DexStatus { FULL, PROFILE, PARTIAL, UNCOMPILED, NO_DEX, UNKNOWN }
