/*
 * Counts of each compile outcome, plus whether the run was cancelled.
 */
package net.renvezo.installoptimization

data class CompileSummary(val compiled: Int, val unchanged: Int, val failed: Int, val cancelled: Boolean)
