/*
 * Holds the total item count, the items done and the current label.
 */
package net.renvezo.installoptimization

data class CompileProgress(val total: Int, val done: Int, val label: String)
