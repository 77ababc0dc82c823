/*
 * Checks the CPU limits on the mode tab. Picking a core count in the batch dropdown must write the
 * dex2oat thread and cpu-set properties into the phone directory, publish the same values to the
 * framework store and show them in the UI. Picking the first entry clears them all. Host.property
 * gives an empty string for a property that was never written, so "" means unset. Each test waits
 * for a bound framework with no save in progress before asserting.
 */
package net.renvezo.installoptimization

import android.content.Context
import android.widget.TextView
import java.io.File
import net.renvezo.installoptimization.Host.pick
import net.renvezo.installoptimization.Host.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CpuLimitsTest {
    @After
    fun reset() = Host.reset()

    /**
     * Binds after launching, so the activity sees the service arrive rather than finding it at
     * start.
     */
    private fun bound(scope: List<String> = listOf("system")) = Host.launch().also {
        Host.bind(scope)
        it.settle()
    }

    private fun MainActivity.settle() = Host.await { Host.app.mode.value?.run { framework != null && !saving } == true }

    private fun MainActivity.pickBatch(position: Int) {
        pick(R.id.cpu_batch, position)
        settle()
    }

    @Test
    fun batchCoreLimitIsWrittenPublishedAndReset() {
        val activity = bound()
        activity.pickBatch(1)
        assertEquals("1", Host.property("dalvik.vm.dex2oat-threads"))
        // The cpu set written for one core lists exactly one cpu id, and the same string is
        // published as cpu_batch_set.
        assertEquals(1, CpuProfiles.cpuIds(Host.property("dalvik.vm.dex2oat-cpu-set")).size)
        assertTrue(Host.remote.getBoolean("separate_cpu_profiles", false))
        assertEquals("1", Host.remote.getString("cpu_batch_threads", null))
        assertEquals(Host.property("dalvik.vm.dex2oat-cpu-set"), Host.remote.getString("cpu_batch_set", null))
        assertEquals(1, Host.app.mode.value?.cpu?.count(CpuWorkload.BATCH))
        assertEquals("1 core", activity.view<TextView>(R.id.cpu_batch).text.toString())

        // Position 0 clears every workload's properties, not only the batch ones, and drops the
        // published batch values.
        activity.pickBatch(0)
        CpuWorkload.entries.forEach {
            assertEquals("", Host.property(it.threadsProperty))
            assertEquals("", Host.property(it.cpuProperty))
        }
        assertFalse(Host.remote.getBoolean("separate_cpu_profiles", true))
        assertNull(Host.remote.getString("cpu_batch_threads", null))
    }

    @Test
    fun singleProfileRecordLimitsOnlyAfterInstall() {
        // The phone already holds background limits of one thread on cpu 0, recorded as applied
        // from empty values in the current boot.
        File(Host.phone, "props").mkdirs()
        File(Host.phone, "props/dalvik.vm.background-dex2oat-threads").writeText("1")
        File(Host.phone, "props/dalvik.vm.background-dex2oat-cpu-set").writeText("0")
        // The boot id is read from the machine running the test, so the record matches the boot
        // the app sees and counts as still in force.
        Host.app.getSharedPreferences("cpu_profiles", Context.MODE_PRIVATE).edit()
            .putString("boot", File("/proc/sys/kernel/random/boot_id").readText().trim())
            .putString("before_threads", "").putString("before_cpus", "")
            .putString("applied_threads", "1").putString("applied_cpus", "0").commit()
        bound()
        assertEquals(1, Host.app.mode.value?.cpu?.count(CpuWorkload.AFTER_INSTALL))
        // The recorded limit is reported as an after-install limit only; the app writes no batch
        // property of its own.
        assertEquals(0, Host.app.mode.value?.cpu?.count(CpuWorkload.BATCH))
        assertEquals("", Host.property("dalvik.vm.dex2oat-threads"))
    }

    @Test
    fun eachCpuIssueShows() {
        // Each case pairs a phone marker with the issue and the text expected at the end of the
        // mode description; the null case has no marker and binds to a scope without "system".
        mapOf(
            "root-denied" to CpuIssue.ROOT_REQUIRED to R.string.cpu_root_required,
            "resetprop-missing" to CpuIssue.RESETPROP_MISSING to R.string.cpu_resetprop_missing,
            null to CpuIssue.SCOPE_REQUIRED to R.string.vector_required,
        ).forEach { (case, text) ->
            val (flag, issue) = case
            // Wiping the phone each round stops the previous round's marker from leaking into the
            // next case.
            Host.phone.deleteRecursively()
            flag?.let(Host::phoneFlag)
            val activity = bound(if (flag == null) listOf("com.example.notes") else listOf("system"))
            activity.pickBatch(1)
            assertEquals(issue, Host.app.mode.value?.cpuIssue)
            assertTrue(activity.view<TextView>(R.id.mode_description).text.endsWith(activity.getString(text)))
            // With an issue, no batch property is written.
            assertEquals("", Host.property("dalvik.vm.dex2oat-threads"))
        }
    }
}
