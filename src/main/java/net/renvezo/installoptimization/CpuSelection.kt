/*
 * Per-workload core counts under a maximum defaulting to online cores; unset counts read zero.
 */
package net.renvezo.installoptimization

data class CpuSelection(
    val maximum: Int = CpuProfiles.onlineCoreCount(),
    val limits: Map<CpuWorkload, Int> = emptyMap(),
) {
    fun count(workload: CpuWorkload): Int = limits[workload] ?: 0
}
