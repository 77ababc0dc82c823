/*
 * The three dex2oat workloads, each with a priority, a command priority label, and derived
 * property and preference key names.
 */
package net.renvezo.installoptimization

enum class CpuWorkload(
    val key: String,
    prefix: String,
    val priority: Int,
    val commandPriority: String,
) {
    INSTALL("install", "restore-", 80, "PRIORITY_INTERACTIVE_FAST"),
    AFTER_INSTALL("after", "background-", 40, "PRIORITY_BACKGROUND"),
    BATCH("batch", "", 60, "PRIORITY_INTERACTIVE");

    /**
     * BATCH's empty prefix yields the plain dalvik.vm.dex2oat-threads and
     * dalvik.vm.dex2oat-cpu-set names.
     */
    val threadsProperty = "dalvik.vm.${prefix}dex2oat-threads"
    val cpuProperty = "dalvik.vm.${prefix}dex2oat-cpu-set"
    val savedThreads = "cpu_${key}_threads"
    val savedCpus = "cpu_${key}_set"
}
