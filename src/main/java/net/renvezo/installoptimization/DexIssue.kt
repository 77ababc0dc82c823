/*
 * Declares two issue kinds; their use lies in other code.
 */
package net.renvezo.installoptimization

enum class DexIssue {
    ROOT_REQUIRED,
    READ_FAILED,
}
