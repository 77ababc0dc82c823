/*
 * Runs the CPU rules without Android views. CpuProfiles parses cpu lists and plans per-workload
 * limits. CpuRoute restores its applied limits on a later boot and rolls back a write that does
 * not hold. CpuRouting maps published settings and live property values to an install priority.
 * The last test uses the framework store directly and clears it itself.
 */
package net.renvezo.installoptimization

import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CpuRulesTest {
    /**
     * Two well-formed boot ids that differ: the first is the boot a route was recorded in, the
     * second a later boot.
     */
    private val boot = "0a1b2c3d-0000-4000-8000-00000000000a"
    private val nextBoot = "0a1b2c3d-0000-4000-8000-00000000000b"
    /**
     * Every workload with empty threads and cpu set; tests override single workloads with +.
     */
    private val empty = CpuWorkload.entries.associateWith { CpuLimit("", "") }

    @Test
    fun cpuIdsReadsListsAndRejectsBadItems() {
        // Items may be single ids or ranges in any order; ranges expand and duplicates merge into
        // one sorted list, so "6,0-3,2" gives 0,1,2,3,6.
        assertEquals(listOf(0, 1, 2, 3, 6), CpuProfiles.cpuIds("6,0-3,2"))
        // One bad item empties the whole result: an empty list or item, a reversed or open range,
        // a non-number, or an id of 128 or more.
        listOf("", "3-1", "0-", "a", "0,,1", "128", "0-128").forEach { assertEquals(it, emptyList<Int>(), CpuProfiles.cpuIds(it)) }
        assertTrue(CpuProfiles.isBootId(boot))
        assertFalse(CpuProfiles.isBootId(boot.uppercase()))
    }

    @Test
    fun planPrefersTheCurrentSetAndFillsTheOthers() {
        // The batch limit takes the first ids of the current set 4-7: two threads give "4,5" and
        // three give "4,5,6". AFTER_INSTALL, not requested, keeps its baseline.
        val baseline = empty + (CpuWorkload.BATCH to CpuLimit("8", "4-7"))
        val online = (0..7).toList()
        val plan = CpuProfiles.plan(baseline, mapOf(CpuWorkload.BATCH to 2, CpuWorkload.INSTALL to 3), online)
        assertEquals(CpuLimit("2", "4,5"), plan[CpuWorkload.BATCH])
        assertEquals(CpuLimit("3", "4,5,6"), plan[CpuWorkload.INSTALL])
        assertEquals(CpuLimit("8", "4-7"), plan[CpuWorkload.AFTER_INSTALL])
        // Without a batch limit the others keep their values.
        assertEquals(CpuLimit("", ""), CpuProfiles.plan(empty, mapOf(CpuWorkload.INSTALL to 0), online)[CpuWorkload.AFTER_INSTALL])
        // Nine threads with eight online cpus cannot be planned and throws.
        assertThrows(IllegalArgumentException::class.java) { CpuProfiles.plan(empty, mapOf(CpuWorkload.BATCH to 9), online) }
    }

    /**
     * A route recorded in the first boot, from empty values, that applied one batch thread on cpu
     * 2.
     */
    private fun route() = CpuRoute(boot, empty, empty + (CpuWorkload.BATCH to CpuLimit("1", "2")))

    @Test
    fun routeRestoresOnlyOnALaterBoot() {
        val properties = mutableMapOf<String, String>()
        val write = { key: String, value: String -> properties[key] = value }
        // Nothing happens in the same boot, nor in a later boot where cpu 2 is offline; both calls
        // write nothing.
        assertFalse(route().restore(boot, listOf(0, 1, 2), { properties[it].orEmpty() }, write))
        assertFalse(route().restore(nextBoot, listOf(0, 1), { properties[it].orEmpty() }, write))
        assertTrue(properties.isEmpty())
        // In a later boot with cpu 2 online, both batch properties are written and restore returns
        // true.
        assertTrue(route().restore(nextBoot, listOf(0, 1, 2), { properties[it].orEmpty() }, write))
        assertEquals(mapOf("dalvik.vm.dex2oat-threads" to "1", "dalvik.vm.dex2oat-cpu-set" to "2"), properties)
    }

    @Test
    fun routeRollsBackWhenAValueDoesNotHold() {
        val properties = mutableMapOf<String, String>()
        // The phone ignores the cpu set: the written threads are rolled back.
        val write = { key: String, value: String -> if (key.endsWith("threads")) properties[key] = value }
        assertThrows(IllegalStateException::class.java) {
            route().restore(nextBoot, listOf(0, 1, 2), { properties[it].orEmpty() }, write)
        }
        // After the throw, the threads property has been written back to the empty value it had
        // before.
        assertEquals("", properties["dalvik.vm.dex2oat-threads"])
    }

    @Test
    fun installPriorityNeedsLiveValues() {
        val settings = XposedFramework.remotePreferences("cpu-rules")
        val applied = empty + (CpuWorkload.BATCH to CpuLimit("1", "2"))
        CpuRouting.publish(settings, CpuRoute(boot, empty, applied))
        val live = CpuRoute.properties(applied).toMutableMap()
        // A published route whose values are still live gives 80; once the live cpu set drifts to
        // "3", the result is null.
        assertEquals(80, CpuRouting.installPriority(settings) { live[it] })
        live["dalvik.vm.dex2oat-cpu-set"] = "3"
        assertNull(CpuRouting.installPriority(settings) { live[it] })

        CpuRouting.publish(settings, null)
        // With no route published, limited_dexopt values that match the live background properties
        // give 40, and no live values give null.
        settings.edit().putString("limited_dexopt_threads", "2").putString("limited_dexopt_cpu_set", "0,1").commit()
        val background = mapOf("dalvik.vm.background-dex2oat-threads" to "2", "dalvik.vm.background-dex2oat-cpu-set" to "0,1")
        assertEquals(40, CpuRouting.installPriority(settings, background::get))
        assertNull(CpuRouting.installPriority(settings) { null })
        // This class has no Host.reset, so the store is cleared here for later tests.
        XposedFramework.reset()
    }
}
