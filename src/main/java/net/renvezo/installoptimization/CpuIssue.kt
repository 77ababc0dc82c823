/*
 * Four kinds of CPU-related issue, with no attached data.
 */
package net.renvezo.installoptimization

enum class CpuIssue { ROOT_REQUIRED, RESETPROP_MISSING, SCOPE_REQUIRED, APPLY_FAILED }
