/*
 * Holds one app's package name, label and dex state, and derives from them whether it can be
 * compiled and whether it passes a search.
 */
package net.renvezo.installoptimization

data class InstalledApp(
    val packageName: String,
    val label: String,
    val status: DexStatus,
    val restriction: DexRestriction? = null,
) {
    val canCompile: Boolean
        get() = restriction == null && status != DexStatus.NO_DEX && status != DexStatus.FULL

    val canCompilePartialOrUncompiled: Boolean
        get() = canCompile && (status == DexStatus.PARTIAL || status == DexStatus.UNCOMPILED)

    /**
     * Every term must appear in the label or the package name, ignoring case; an empty term list
     * matches any app that passes the status filter.
     */
    fun matches(terms: List<String>, filter: DexStatus?): Boolean =
        (filter == null || status == filter) && terms.all { term ->
            label.contains(term, ignoreCase = true) ||
                packageName.contains(term, ignoreCase = true)
        }
}
