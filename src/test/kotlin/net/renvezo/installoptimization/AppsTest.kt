/*
 * Exercises the apps tab end to end. Each test installs packages through Host, which also writes
 * each package's compiler filter as a file in the phone directory. It then opens the activity on
 * the second tab and waits until the dexopt state is loaded and idle. Rows are read back as their
 * visible texts, and assertions check both the UI and Host.app.dexopt.state. Host.reset after each
 * test clears the bound service, the framework store and the phone directory, so no test sees
 * another's apps.
 */
package net.renvezo.installoptimization

import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.io.File
import net.renvezo.installoptimization.Host.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @After
    fun reset() = Host.reset()

    private fun openApps(): MainActivity = Host.launch().also {
        it.view<TabLayout>(R.id.tabs).run { selectTab(getTabAt(1)) }
        it.settle()
    }

    /**
     * Holds only once a load has finished and nothing is busy; every click that starts work is
     * followed by this before state or rows are read.
     */
    private fun MainActivity.settle() = Host.await { Host.app.dexopt.state.value?.run { loaded && !busy } == true }

    private fun MainActivity.status() = view<TextView>(R.id.apps_status).text.toString()

    /** Each listed row as "label status restriction". */
    private fun MainActivity.rows(): List<String> {
        val list = view<RecyclerView>(R.id.installed_apps)
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out in a box tall enough for these tests' rows; otherwise
        // findViewHolderForAdapterPosition would return null and the !! would throw.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.adapter!!.itemCount).map { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            // Hidden fields drop out before joining, so a row without a restriction reads as two
            // parts, for example "Notes Not compiled", while Debug adds "Debuggable".
            listOf(R.id.app_label, R.id.app_dex_status, R.id.app_dex_restriction)
                .map { row.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }
                .joinToString(" ") { it.text }
        }
    }

    private fun MainActivity.click(id: Int) {
        // Asserting enabled first makes a test fail when the button is disabled at that moment,
        // instead of clicking it anyway.
        assertTrue(view<MaterialButton>(id).isEnabled)
        view<MaterialButton>(id).performClick()
    }

    @Test
    fun listsAppsWithTheirDexStatus() {
        Host.installSamples()
        Host.install("com.example.debug", "Debug", "verify", ApplicationInfo.FLAG_DEBUGGABLE)
        val activity = openApps()
        // Rows come in label order and include the app itself, because installSamples wrote a
        // speed filter for its own package; Theme was installed without a filter and shows "No
        // code".
        assertEquals(
            listOf(
                "Camera Compiled", "Debug Not compiled Debuggable", "Install Optimization Compiled", "Maps Profile compiled",
                "Notes Not compiled", "Theme No code",
            ),
            activity.rows(),
        )
    }

    @Test
    fun deniedRootAndEmptyDumpShowTheirIssue() {
        Host.installSamples()
        // The root-denied marker file makes the first load report ROOT_REQUIRED.
        Host.phoneFlag("root-denied")
        val activity = openApps()
        assertEquals(DexIssue.ROOT_REQUIRED, Host.app.dexopt.state.value?.issue)
        assertTrue(activity.status().startsWith(activity.getString(R.string.root_required)))
        // With the marker gone but the packages directory removed, the reload gets past root yet
        // finds nothing to read, which gives READ_FAILED.
        File(Host.phone, "root-denied").delete()
        File(Host.phone, "packages").deleteRecursively()
        activity.click(R.id.reload_apps)
        activity.settle()
        assertEquals(DexIssue.READ_FAILED, Host.app.dexopt.state.value?.issue)
        assertTrue(activity.status().startsWith(activity.getString(R.string.art_read_failed)))
    }

    @Test
    fun reloadShowsThePhonesNewStatus() {
        Host.installSamples()
        val activity = openApps()
        // The phone's filter changes after the list loaded, so only the reload click can bring
        // "Profile compiled" into the Notes row.
        Host.compiled("com.example.notes", "speed-profile")
        activity.click(R.id.reload_apps)
        activity.settle()
        assertTrue(activity.rows().contains("Notes Profile compiled"))
    }

    @Test
    fun compilingOneAppFromItsRow() {
        Host.installSamples()
        val activity = openApps()
        val list = activity.view<RecyclerView>(R.id.installed_apps)
        val notes = activity.rows().indexOf("Notes Not compiled")
        list.findViewHolderForAdapterPosition(notes)!!.itemView.findViewById<MaterialButton>(R.id.compile_one).performClick()
        activity.settle()
        // The status line shows the counts in the order compiled, unchanged, failed, and the last
        // field marks a stopped run.
        assertEquals(CompileSummary(1, 0, 0, false), Host.app.dexopt.state.value?.summary)
        assertTrue(activity.status().endsWith("Compiled 1, unchanged 0, failed 0."))
        assertTrue(activity.rows().contains("Notes Compiled"))
        // The compile left speed in Notes's phone file, and the reload after it turned the row
        // into "Compiled".
        assertEquals("speed", Host.phone.resolve("packages/com.example.notes").readText().trim())
    }

    @Test
    fun compilingAllAndOnlyPartialOrUncompiled() {
        Host.installSamples()
        // Gone is installed, but the phone no longer knows it: its compile fails.
        Host.install("com.example.gone", "Gone", "verify")
        File(Host.phone, "packages/com.example.gone").delete()
        val activity = openApps()
        // Notes was compiled behind the list's back: the phone skips it.
        Host.compiled("com.example.notes", "speed")
        activity.click(R.id.compile_all)
        activity.settle()
        // Notes, already at speed, gives the unchanged count and Gone, with no phone file, gives
        // the failed one.
        assertEquals(CompileSummary(1, 1, 1, false), Host.app.dexopt.state.value?.summary)

        Host.compiled("com.example.notes", "verify")
        Host.compiled("com.example.maps", "speed-profile")
        activity.click(R.id.reload_apps)
        activity.settle()
        // Notes is back at verify and Maps at speed-profile: the filtered run compiles one app and
        // leaves Maps's row at "Profile compiled".
        activity.click(R.id.compile_partial_uncompiled)
        activity.settle()
        assertEquals(CompileSummary(1, 0, 0, false), Host.app.dexopt.state.value?.summary)
        assertTrue(activity.rows().contains("Maps Profile compiled"))
    }

    @Test
    fun stopAfterCurrentAppLeavesSummaryCancelled() {
        Host.installSamples()
        Host.install("com.example.mail", "Mail", "verify")
        val activity = openApps()
        // Each compile now takes a second, which leaves time to press cancel while the first app
        // is still running.
        Host.phone.resolve("compile-seconds").writeText("1")
        activity.click(R.id.compile_all)
        // The cancel button turns enabled only once the run has started, so the click lands
        // mid-run.
        Host.await { activity.view<MaterialButton>(R.id.cancel_compile).isEnabled }
        activity.click(R.id.cancel_compile)
        activity.settle()
        // The app in progress still finishes and counts as compiled; Mail is not started, and the
        // last field marks the run as stopped.
        assertEquals(CompileSummary(1, 0, 0, true), Host.app.dexopt.state.value?.summary)
        assertTrue(activity.status().endsWith("Stopped: compiled 1, unchanged 0, failed 0."))
    }
}
