/*
 * Shows two tabs, one for choosing the install mode, CPU core limits and three switches, the other
 * for listing installed apps with their dex state and starting compilation. Controls in both
 * panels forward user choices to the application object and its dexopt component and do not change
 * the screen themselves; renderMode and renderApps redraw from the mode and dexopt LiveData
 * whenever those change. Opening the apps tab asks dexopt to load its list, and typing in the
 * search box or picking a status filter redraws the list from the last dexopt state.
 */
package net.renvezo.installoptimization

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.MaterialAutoCompleteTextView

class MainActivity : AppCompatActivity() {
    private val app get() = application as InstallOptimizationApplication
    /**
     * The callback reaches app only when a row asks to compile, after the Activity is attached.
     */
    private val adapter = InstalledAppAdapter { app.dexopt.compileApp(it) }
    /**
     * null means no status filter; the filter dropdown sets it, where position 0 is the all-apps
     * item.
     */
    private var statusFilter: DexStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        setUpMode()
        setUpApps()
        app.mode.observe(this, MainActivityObserverAdapter { renderMode(it as ModeState) })
        app.dexopt.state.observe(this, MainActivityObserverAdapter { renderApps() })
    }

    private fun showTab(position: Int) {
        // Position 0 is the mode panel and 1 the apps panel; any other position hides both.
        findViewById<View>(R.id.mode_panel).isGone = position != 0
        findViewById<View>(R.id.apps_panel).isGone = position != 1
        // The app list is requested only when the apps tab is shown.
        if (position == 1) app.dexopt.ensureLoaded()
    }

    private fun setUpMode() {
        findViewById<MaterialAutoCompleteTextView>(R.id.mode_selector).apply {
            // Items follow InstallMode.entries order, so a clicked position maps back to the same
            // entry.
            setSimpleItems(InstallMode.entries.map { getString(it.texts.first) }.toTypedArray())
            setOnItemClickListener { _, _, position, _ -> app.selectMode(InstallMode.entries[position]) }
        }
        // The position is passed as the core count because renderMode builds the items so that
        // index n means n cores and index 0 the default; picking the 2-core item passes 2.
        cpuSelectors.forEach { (id, workload) ->
            findViewById<MaterialAutoCompleteTextView>(id).setOnItemClickListener { _, _, position, _ ->
                app.selectCpuCores(workload, position)
            }
        }
        findViewById<MaterialSwitch>(R.id.registration_boost)
            .setOnCheckedChangeListener { _, checked -> app.selectRegistrationBoost(checked) }
        findViewById<MaterialSwitch>(R.id.skip_thermal_standby)
            .setOnCheckedChangeListener { _, checked -> app.selectSkipThermalStandby(checked) }
        findViewById<MaterialSwitch>(R.id.coalesce_settings_writes)
            .setOnCheckedChangeListener { _, checked -> app.selectCoalesceSettingsWrites(checked) }
    }

    private fun renderMode(state: ModeState) {
        // Shows the connected framework name when known, otherwise the message asking for it.
        val status = state.framework?.let { getString(R.string.vector_connected, it) } ?: getString(R.string.vector_required)
        // The Galaxy note is appended only when the manufacturer is not Samsung, compared ignoring
        // case.
        findViewById<TextView>(R.id.framework_status).text =
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) status
            else status + "\n" + getString(R.string.galaxy_required)
        // A control saves only while a framework's settings are loaded and no save is pending.
        val editable = state.framework != null && !state.saving
        val (label, detail) = state.selection.texts
        findViewById<MaterialAutoCompleteTextView>(R.id.mode_selector).setText(getString(label), false)
        findViewById<View>(R.id.mode_selector_layout).isEnabled = editable
        val cpuIssue = when (state.cpuIssue) {
            null -> null
            CpuIssue.ROOT_REQUIRED -> R.string.cpu_root_required
            CpuIssue.RESETPROP_MISSING -> R.string.cpu_resetprop_missing
            // A missing scope reuses the same message as a missing framework.
            CpuIssue.SCOPE_REQUIRED -> R.string.vector_required
            CpuIssue.APPLY_FAILED -> R.string.cpu_apply_failed
        }
        // A pending save wins over a failure, and the mode's own description shows only when
        // neither applies.
        val modeText = when {
            state.saving -> R.string.applying_mode
            state.failed -> R.string.mode_error
            else -> detail
        }
        findViewById<TextView>(R.id.mode_description).text =
            listOfNotNull(modeText, cpuIssue).joinToString("\n") { getString(it) }
        // With maximum 4 the list is default, 1, 2, 3 and 4 cores, and only the 4-core entry is
        // wrapped in the maximum label.
        val cpuItems = listOf(getString(R.string.cpu_default)) + (1..state.cpu.maximum).map { cores ->
            resources.getQuantityString(R.plurals.cpu_core_count, cores, cores).let {
                if (cores == state.cpu.maximum) getString(R.string.cpu_maximum, it) else it
            }
        }
        cpuSelectors.forEach { (id, workload) ->
            findViewById<MaterialAutoCompleteTextView>(id).apply {
                setSimpleItems(cpuItems.toTypedArray())
                // A stored count outside the list, such as one above a now lower maximum, falls
                // back to the default item.
                setText(cpuItems.getOrNull(state.cpu.count(workload)) ?: cpuItems.first(), false)
            }
        }
        listOf(R.id.cpu_install_layout, R.id.cpu_after_layout, R.id.cpu_batch_layout).forEach {
            findViewById<View>(it).isEnabled = editable
        }
        listOf(
            R.id.registration_boost to state.registrationBoost,
            R.id.skip_thermal_standby to state.thermalStandby,
            R.id.coalesce_settings_writes to state.writeCoalescing,
        ).forEach { (id, checked) ->
            findViewById<MaterialSwitch>(id).apply {
                // When the shown state differs, this fires the listener set in setUpMode, which
                // hands the state's own value back to app.
                isChecked = checked
                isEnabled = editable
            }
        }
    }

    private fun setUpApps() {
        findViewById<RecyclerView>(R.id.installed_apps).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<EditText>(R.id.app_search).doAfterTextChanged { renderApps() }
        findViewById<MaterialAutoCompleteTextView>(R.id.app_status_filter).apply {
            setSimpleItems(
                (listOf(getString(R.string.filter_all_apps)) + DexStatus.entries.map { getString(it.displayLabel) })
                    .toTypedArray(),
            )
            setOnItemClickListener { _, _, position, _ ->
                statusFilter = DexStatus.entries.getOrNull(position - 1)
                renderApps()
            }
        }
        findViewById<MaterialButton>(R.id.reload_apps).setOnClickListener { app.dexopt.refresh() }
        findViewById<MaterialButton>(R.id.compile_all).setOnClickListener { app.dexopt.compileAll() }
        findViewById<MaterialButton>(R.id.compile_partial_uncompiled)
            .setOnClickListener { app.dexopt.compilePartialAndUncompiled() }
        findViewById<MaterialButton>(R.id.cancel_compile).setOnClickListener { app.dexopt.stopAfterCurrent() }
    }

    private fun renderApps() {
        // Nothing is drawn until dexopt has published a state.
        val screen = app.dexopt.state.value ?: return
        val terms = appSearchTerms(findViewById<EditText>(R.id.app_search).text)
        val visible = screen.apps.filter { it.matches(terms, statusFilter) }
        // Rows allow compiling only when root is ready and no job runs, the same rule that enables
        // the batch buttons below.
        adapter.submitList(visible.map { AppRow(it, allowCompilation = screen.rootReady && !screen.busy) })
        val progress = screen.progress
        val status = when {
            // done counts finished apps, so done + 1 is the one under way: with 2 of 10 done the
            // text shows 3 and 10.
            progress != null -> getString(R.string.compiling_status, progress.label, progress.done + 1, progress.total)
            // While busy without progress, or before the first load, the status reads as reading
            // apps even if an older list is shown.
            screen.busy || !screen.loaded -> getString(R.string.reading_apps)
            screen.apps.isEmpty() -> getString(R.string.no_apps)
            else -> resources.getQuantityString(R.plurals.visible_apps, visible.size, visible.size)
        }
        val issue = when (screen.issue) {
            null -> null
            DexIssue.ROOT_REQUIRED -> getString(R.string.root_required)
            DexIssue.READ_FAILED -> getString(R.string.art_read_failed)
        }
        val summary = screen.summary?.let {
            getString(
                if (it.cancelled) R.string.compile_stopped else R.string.compile_finished,
                it.compiled, it.unchanged, it.failed,
            )
        }
        // Lines appear in the order issue, status, summary, with absent ones skipped.
        findViewById<TextView>(R.id.apps_status).text = listOfNotNull(issue, status, summary).joinToString("\n")
        findViewById<LinearProgressIndicator>(R.id.compile_progress).apply {
            isGone = progress == null
            if (progress != null) {
                max = progress.total
                setProgress(progress.done)
            }
        }
        val idle = screen.rootReady && !screen.busy
        findViewById<MaterialButton>(R.id.reload_apps).isEnabled = !screen.busy
        findViewById<MaterialButton>(R.id.compile_all).isEnabled = idle && screen.apps.any { it.canCompile }
        findViewById<MaterialButton>(R.id.compile_partial_uncompiled).isEnabled =
            idle && screen.apps.any { it.canCompilePartialOrUncompiled }
        // Cancel is enabled only while a compile run reports progress.
        findViewById<MaterialButton>(R.id.cancel_compile).isEnabled = progress != null
    }

    private companion object {
        /**
         * Pairs each CPU dropdown with the workload it sets; used both to attach listeners and to
         * fill and select items.
         */
        val cpuSelectors = listOf(
            R.id.cpu_install to CpuWorkload.INSTALL,
            R.id.cpu_after to CpuWorkload.AFTER_INSTALL,
            R.id.cpu_batch to CpuWorkload.BATCH,
        )
    }
}

/**
 * The label and description of each install mode.
 */
private val InstallMode.texts: Pair<Int, Int>
    get() = when (this) {
        InstallMode.STOCK -> R.string.stock_mode to R.string.stock_detail
        InstallMode.FAST -> R.string.fast_mode to R.string.fast_detail
        InstallMode.NO_PRECOMPILE -> R.string.no_precompile_mode to R.string.no_precompile_detail
        InstallMode.COMPILE_AFTER -> R.string.compile_after_mode to R.string.compile_after_detail
    }

/**
 * Gives the string resource shown for each status in the filter dropdown.
 */
val DexStatus.displayLabel: Int
    get() = when (this) {
        DexStatus.FULL -> R.string.dex_full
        DexStatus.PROFILE -> R.string.dex_profile
        DexStatus.PARTIAL -> R.string.dex_partial
        DexStatus.UNCOMPILED -> R.string.dex_uncompiled
        DexStatus.NO_DEX -> R.string.dex_no_code
        DexStatus.UNKNOWN -> R.string.dex_unknown
    }
