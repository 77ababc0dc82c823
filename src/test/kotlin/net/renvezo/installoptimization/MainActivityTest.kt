/*
 * Drives MainActivity's two tabs: panel switching, the framework status text, saving the install
 * mode and the switches, and searching and filtering the app list. Remote wraps the framework
 * store to count edits or make commits fail, so tests can check that nothing is saved twice and
 * that a failed save is undone. loaded waits until a framework is bound and no save is running,
 * and follows every action that saves.
 */
package net.renvezo.installoptimization

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import net.renvezo.installoptimization.Host.pick
import net.renvezo.installoptimization.Host.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The framework's store, counting edits; its commits fail when [failing]. */
    private class Remote(val failing: Boolean = false) : SharedPreferences by Host.remote {
        /**
         * Counts each edit() call, so a pick that opens no editor leaves it unchanged; reads go
         * straight to the framework store.
         */
        var edits = 0

        override fun edit(): SharedPreferences.Editor = Host.remote.edit().also { edits++ }.let { editor ->
            if (!failing) editor else object : SharedPreferences.Editor by editor {
                // Only commit fails; other editor calls still reach the real store.
                override fun commit() = false
            }
        }
    }

    @After
    fun reset() = Host.reset()

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    private fun MainActivity.loaded() = Host.await { Host.app.mode.value?.run { framework != null && !saving } == true }

    @Test
    fun opensOnModeTabAndSwitchesToApps() {
        val activity = Host.launch()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.mode_panel).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.apps_panel).visibility)
        activity.view<TabLayout>(R.id.tabs).run { selectTab(getTabAt(1)) }
        assertEquals(View.GONE, activity.view<View>(R.id.mode_panel).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.apps_panel).visibility)
    }

    @Test
    fun frameworkStatusShowsBoundServiceOrRequirement() {
        val activity = Host.launch()
        // Without a service, and on a non-Samsung build, both requirement lines show.
        assertEquals(
            activity.getString(R.string.vector_required) + "\n" + activity.getString(R.string.galaxy_required),
            activity.text(R.id.framework_status),
        )
        // Once the manufacturer is Samsung and a service is bound, the text becomes a single
        // framework line.
        ShadowBuild.setManufacturer("samsung")
        Host.bind()
        activity.loaded()
        assertEquals("Framework: Stand-in framework", activity.text(R.id.framework_status))
    }

    @Test
    fun pickingModeSavesItOnce() {
        val activity = Host.launch()
        // With no service the selector is disabled and a pick stores nothing.
        assertFalse(activity.view<View>(R.id.mode_selector).isEnabled)
        activity.pick(R.id.mode_selector, 1)
        assertFalse(Host.remote.contains("install_mode"))

        val remote = Remote()
        Host.bind(preferences = remote)
        activity.loaded()
        assertTrue(activity.view<View>(R.id.mode_selector).isEnabled)
        activity.pick(R.id.mode_selector, 1)
        // While the save runs the description shows the applying text; after it, the text for the
        // fast mode.
        assertEquals(activity.getString(R.string.applying_mode), activity.text(R.id.mode_description))
        activity.loaded()
        assertEquals("fast", Host.remote.getString("install_mode", null))
        assertEquals(activity.getString(R.string.fast_detail), activity.text(R.id.mode_description))
        assertEquals("Fast install", activity.text(R.id.mode_selector))
        // Picking the mode already selected opens no editor, so the count stays the same.
        val edits = remote.edits
        activity.pick(R.id.mode_selector, 1)
        activity.loaded()
        assertEquals(edits, remote.edits)
    }

    @Test
    fun switchesSaveTheirKeys() {
        val activity = Host.launch()
        Host.bind()
        activity.loaded()
        mapOf(
            R.id.registration_boost to "idle_registration_boost",
            R.id.skip_thermal_standby to "skip_thermal_install_standby",
            R.id.coalesce_settings_writes to "coalesce_install_settings_writes",
        ).forEach { (id, key) ->
            activity.view<MaterialSwitch>(id).performClick()
            activity.loaded()
            assertTrue(key, Host.remote.getBoolean(key, false))
            assertTrue(activity.view<MaterialSwitch>(id).isChecked)
        }
    }

    @Test
    fun failedSaveRevertsSwitchAndShowsError() {
        val activity = Host.launch()
        Host.bind(preferences = Remote(failing = true))
        activity.loaded()
        // The commit fails, so the switch flips back to off and the description shows the error.
        activity.view<MaterialSwitch>(R.id.skip_thermal_standby).performClick()
        activity.loaded()
        assertFalse(activity.view<MaterialSwitch>(R.id.skip_thermal_standby).isChecked)
        assertEquals(activity.getString(R.string.mode_error), activity.text(R.id.mode_description))
    }

    @Test
    fun searchAndStatusFilterNarrowTheList() {
        Host.installSamples()
        val activity = Host.launch()
        activity.view<TabLayout>(R.id.tabs).run { selectTab(getTabAt(1)) }
        Host.await { Host.app.dexopt.state.value?.loaded == true }
        // Five apps: the four samples plus the app itself.
        assertEquals("5 apps", activity.text(R.id.apps_status))
        // The query is trimmed and matched without case, so "  MA " leaves only Maps.
        activity.view<EditText>(R.id.app_search).setText("  MA ")
        assertEquals("1 app", activity.text(R.id.apps_status))
        activity.view<EditText>(R.id.app_search).setText("")
        // Position 0 of the status filter comes before the statuses, hence the +1; FULL keeps
        // Camera and the app itself.
        activity.pick(R.id.app_status_filter, 1 + DexStatus.FULL.ordinal)
        assertEquals("2 apps", activity.text(R.id.apps_status))
    }
}
