/*
 * Checks RegistrationLoad and CpuTimes on hand-written /proc/stat-style lines: parsing, the
 * per-interval busy test and the combined permit decision.
 */
package net.renvezo.installoptimization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationLoadTest {
    private fun load(timestamp: Long, vararg lines: String) = RegistrationLoad.parse(timestamp, lines.asSequence())

    @Test
    fun parsesCpuLinesUntilTheFirstOther() {
        // The aggregate cpu line maps to -1 and cpu0 to 0. The total of 965 sums the fields
        // (100+50+800+10+5), and idle is the fourth field, 800. cpu1 has too few fields, and cpux
        // and the negative field are rejected. Parsing stops at intr, so cpu3 is never read.
        val load = load(
            5,
            "cpu  100 0 50 800 10 0 5 0 0 0",
            "cpu0 100 0 50 800 10 0 5 0",
            "cpu1 1 2 3",
            "cpux 1 2 3 4 5 6 7 8",
            "cpu2 1 -2 3 4 5 6 7 8",
            "intr 1",
            "cpu3 1 2 3 4 5 6 7 8",
        )
        assertEquals(mapOf(-1 to CpuTimes(965, 800), 0 to CpuTimes(965, 800)), load.times)
    }

    @Test
    fun idleCheckNeedsTicksAndAQuietCpu() {
        val before = CpuTimes(1000, 500)
        // Deltas of 100 ticks with 80 idle mean 20% busy, which passes at limit 20. One less idle
        // tick means 21% busy, which fails. A 1-tick interval fails, and so does idle growing more
        // than the total.
        assertTrue(CpuTimes(1100, 580).isBelow(before, 20))
        assertFalse(CpuTimes(1100, 579).isBelow(before, 20))
        assertFalse(CpuTimes(1001, 501).isBelow(before, 20))
        assertFalse(CpuTimes(1100, 620).isBelow(before, 20))
    }

    @Test
    fun registrationPermitsWideningOnlyWhenIdleAndInTime() {
        val before = load(0, "cpu 0 0 0 0 0 0 0 0", "cpu4 0 0 0 0 0 0 0 0")
        val idle = load(100, "cpu 20 0 0 80 0 0 0 0", "cpu4 10 0 0 90 0 0 0 0")
        // From t=0 to t=100 the whole system is 20% busy and cpu4 is 10% busy. That is permitted
        // only for a set naming a sampled cpu. Refused cases: t=10, 40% overall, or cpu4 at 30%.
        assertTrue(idle.permits(before, setOf(4)))
        assertFalse(idle.permits(before, emptySet()))
        assertFalse(idle.permits(before, setOf(5)))
        assertFalse(load(10, "cpu 20 0 0 80 0 0 0 0", "cpu4 10 0 0 90 0 0 0 0").permits(before, setOf(4)))
        assertFalse(load(100, "cpu 40 0 0 60 0 0 0 0", "cpu4 10 0 0 90 0 0 0 0").permits(before, setOf(4)))
        assertFalse(load(100, "cpu 20 0 0 80 0 0 0 0", "cpu4 30 0 0 70 0 0 0 0").permits(before, setOf(4)))
    }
}
