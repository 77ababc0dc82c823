/*
 * isValid accepts each string when empty; otherwise threads must be 1–128 and cpus must give IDs.
 */
package net.renvezo.installoptimization

data class CpuLimit(val threads: String, val cpus: String) {
    fun isValid() = (threads.isEmpty() || threads.toIntOrNull() in 1..128) &&
        (cpus.isEmpty() || CpuProfiles.cpuIds(cpus).isNotEmpty())
}
