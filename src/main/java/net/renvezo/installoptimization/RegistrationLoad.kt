/*
 * Parses the CPU lines of /proc/stat into per-CPU time totals. It also decides whether the
 * interval between two snapshots was idle enough to widen onto extra cores.
 */
package net.renvezo.installoptimization

data class RegistrationLoad(
    val timestamp: Long,
    val times: Map<Int, CpuTimes>
) {
    companion object {
        /**
         * Key for the aggregate "cpu" line, kept apart from every numbered core.
         */
        const val TOTAL = -1

        fun parse(timestamp: Long, lines: Sequence<String>): RegistrationLoad {
            val times = buildMap<Int, CpuTimes> {
                // Reading stops at the first line that does not start with "cpu", such as intr.
                lines.takeWhile { it.startsWith("cpu") }.forEach { line ->
                    val fields = line.split(fieldsSeparator)
                    val cpu = when (fields[0]) {
                        "cpu" -> TOTAL
                        else -> fields[0].removePrefix("cpu").toIntOrNull() ?: return@forEach
                    }
                    val values = fields.drop(1).take(8).mapNotNull(String::toLongOrNull)
                    // Lines without eight valid non-negative counters are dropped; e.g. "cpu0 100
                    // 0 50 800 10 0 5 0" passes 965 and the fourth, idle field, 800.
                    if (values.size != 8 || values.any { it < 0 }) return@forEach
                    put(cpu, CpuTimes(values.sum(), values[3]))
                }
            }
            return RegistrationLoad(timestamp, times)
        }

        private val fieldsSeparator = Regex("\\s+")
    }

    fun permits(previous: RegistrationLoad, addedCores: Set<Int>): Boolean {
        val elapsed = timestamp - previous.timestamp
        // Intervals under 20 ms or over 1 s are rejected; e.g. snapshots taken at 1000 and 1010 ms
        // give 10 and fail.
        if (elapsed !in 20L..1_000L || addedCores.isEmpty())
            return false
        return previous.permitsIdle(this, TOTAL, maxActivePercent = 30) &&
            addedCores.all { previous.permitsIdle(this, it, maxActivePercent = 20) }
    }

    private fun permitsIdle(
        later: RegistrationLoad,
        cpu: Int,
        maxActivePercent: Int
    ): Boolean {
        // A CPU that is missing from either snapshot never counts as idle.
        val before = times[cpu] ?: return false
        val after = later.times[cpu] ?: return false
        return after.isBelow(before, maxActivePercent)
    }
}
