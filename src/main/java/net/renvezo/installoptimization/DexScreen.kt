/*
 * Immutable snapshot of the app list and the loading, busy, issue, progress and summary state that
 * the UI shows.
 */
package net.renvezo.installoptimization

data class DexScreen(
    val apps: List<InstalledApp> = emptyList(),
    val rootReady: Boolean = false,
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val issue: DexIssue? = null,
    val progress: CompileProgress? = null,
    val summary: CompileSummary? = null
)
