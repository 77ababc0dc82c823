/*
 * Holds a boot id plus per-workload CPU limits from before and after applying them, and reapplies
 * the applied limits on a later boot through caller-supplied property read and write functions.
 * restore flattens both maps into property strings, writes only changed keys that still hold their
 * before values, verifies every applied value, and on failure reverts its own writes.
 */
package net.renvezo.installoptimization

data class CpuRoute(
    val boot: String,
    val before: Map<CpuWorkload, CpuLimit>,
    val applied: Map<CpuWorkload, CpuLimit>,
) {
    fun restore(
        currentBoot: String,
        online: List<Int>,
        read: (String) -> String?,
        write: (String, String) -> Unit,
    ): Boolean {
        // Refused on the same boot, a malformed boot id, no online cores, or any applied limit
        // naming a CPU that is not online.
        val allowed = currentBoot != boot && CpuProfiles.isBootId(currentBoot) && online.isNotEmpty() &&
            applied.values.all { it.isValid() && CpuProfiles.cpuIds(it.cpus).all(online::contains) }
        if (!allowed) return false
        val before = properties(before)
        val applied = properties(applied)
        val changed = applied.keys.filter { before.getValue(it) != applied.getValue(it) }
        if (changed.isEmpty()) return false
        // All before values must still be live; otherwise something else has changed the
        // properties and nothing is written.
        if (before.any { (key, value) -> read(key) != value }) return false

        val replaced = mutableListOf<String>()
        try {
            for (key in changed) {
                val current = read(key)
                when (current) {
                    // A key already at its applied value is left unrecorded, so rollback never
                    // reverts it.
                    applied.getValue(key) -> Unit
                    before.getValue(key) -> {
                        write(key, applied.getValue(key))
                        replaced += key
                    }
                    else -> check(false)
                }
            }
            if (applied.any { (key, value) -> read(key) != value }) check(false)
            return true
        } catch (error: Exception) {
            // Roll back only the properties written here, newest first.
            for (key in replaced.asReversed()) runCatching {
                if (read(key) == applied.getValue(key)) write(key, before.getValue(key))
            }.onFailure(error::addSuppressed)
            throw error
        }
    }

    companion object {
        /**
         * check rejects any invalid limit with IllegalStateException before anything is written.
         */
        fun properties(values: Map<CpuWorkload, CpuLimit>): Map<String, String> = buildMap {
            values.forEach { (workload, limit) ->
                check(limit.isValid())
                put(workload.cpuProperty, limit.cpus)
                put(workload.threadsProperty, limit.threads)
            }
        }
    }
}
