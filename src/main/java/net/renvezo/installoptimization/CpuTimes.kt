package net.renvezo.installoptimization

data class CpuTimes(val total: Long, val idle: Long) {
    /**
     * Cross-multiplying avoids division: 100 total and 80 idle ticks give 20*100 = 2000 <= 100*25,
     * which is true at 25%.
     */
    fun isBelow(previous: CpuTimes, maximumBusyPercent: Int): Boolean {
        val totalDelta = total - previous.total
        val idleDelta = idle - previous.idle
        // Needs at least two elapsed ticks and an idle delta within the total delta.
        return totalDelta >= 2 && idleDelta in 0..totalDelta &&
            (totalDelta - idleDelta) * 100 <= totalDelta * maximumBusyPercent
    }

    fun describeSince(previous: CpuTimes): String {
        val totalDelta = total - previous.total
        // There is no range check, so a counter reset can print negative figures.
        val busyDelta = totalDelta - (idle - previous.idle)
        return "$busyDelta/$totalDelta busy ticks"
    }
}
