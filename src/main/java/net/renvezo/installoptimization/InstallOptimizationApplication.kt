/*
 * Keeps the app's connection to the Xposed service and publishes install-optimization settings to
 * the UI as ModeState LiveData. Binding loads the remote preferences and CPU profiles on a single
 * worker thread, then posts the result to the main thread. Each save sets a saving flag, writes on
 * the worker and posts the outcome back. The service and preferences fields are assigned only
 * inside main-thread posts. Identity checks against them drop any result that belongs to a binding
 * that has since been replaced or has died.
 */
package net.renvezo.installoptimization

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.color.DynamicColors
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class InstallOptimizationApplication : Application() {
    private var service: XposedService? = null
    /**
     * Stays null until remote preferences load for the current binding, and every save method
     * returns early while it is null.
     */
    private var preferences: SharedPreferences? = null
    private val mutableMode = MutableLiveData(ModeState())
    internal val mode: LiveData<ModeState> = mutableMode
    private val cpuProfiles by lazy { CpuProfiles(this) }
    internal val dexopt by lazy { DexoptController(this, cpuProfiles) }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Uses one thread and an unbounded queue, so background tasks run one at a time in submission
     * order. The idle thread may exit after 20 seconds because core-thread timeout is allowed.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        20L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
    ).apply { allowCoreThreadTimeOut(true) }

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
        XposedServiceHelper.registerListener(
            object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(bound: XposedService) {
                    main.post {
                        service = bound
                        // Clearing preferences rejects saves until the new binding's settings
                        // arrive. The published state keeps only the last selection and resets
                        // every other field to its ModeState default.
                        preferences = null
                        mutableMode.value =
                            ModeState(selection = mutableMode.value?.selection ?: InstallMode.STOCK)
                        worker.execute {
                            val result = runCatching {
                                val settings =
                                    bound.getRemotePreferences(InstallMode.GROUP)
                                val hasSystemScope =
                                    bound.scope.any { scoped -> scoped == "system" || scoped == "android" }
                                // A CPU reconnect failure is caught separately, so it becomes a
                                // cpuIssue with a default CpuSelection instead of failing the
                                // whole load.
                                val cpu = runCatching {
                                    cpuProfiles.reconnect(hasSystemScope) { route ->
                                        CpuRouting.publish(settings, route)
                                    }
                                }
                                settings to ModeState(
                                    framework = bound.frameworkName,
                                    selection = InstallMode.read(settings),
                                    cpu = cpu.getOrElse { CpuSelection() },
                                    registrationBoost =
                                        settings.getBoolean(RegistrationBoost.KEY, false),
                                    thermalStandby =
                                        settings.getBoolean(ThermalInstallStandby.KEY, false),
                                    writeCoalescing =
                                        settings.getBoolean(InstallSettingsWrite.KEY, false),
                                    cpuIssue = cpu.exceptionOrNull()?.cpuIssue(),
                                )
                            }
                            main.post {
                                // A newer bind or a death has replaced the service since this load
                                // started, so the result is stale and dropped.
                                if (service !== bound) return@post
                                result.getOrNull()?.let { (settings, state) ->
                                    preferences = settings
                                    mutableMode.value = state
                                }
                                if (result.isFailure) {
                                    // Replacing the whole state discards the selection that was
                                    // kept during binding.
                                    mutableMode.value = ModeState(failed = true)
                                }
                            }
                        }
                    }
                }

                override fun onServiceDied(dead: XposedService) {
                    main.post {
                        // The death of a service that is no longer current must not clear the
                        // newer binding.
                        if (service !== dead) return@post
                        service = null
                        preferences = null
                        mutableMode.value =
                            ModeState(selection = mutableMode.value?.selection ?: InstallMode.STOCK)
                    }
                }
            },
        )
    }

    /**
     * Returns without doing anything when settings are not loaded, a save is already running, the
     * core count is unchanged, or dexopt work is busy.
     */
    internal fun selectCpuCores(workload: CpuWorkload, cores: Int) {
        val source = preferences ?: return
        val currentService = service ?: return
        val state = mutableMode.value ?: return
        if (state.saving || state.cpu.count(workload) == cores) return
        if (dexopt.state.value?.busy == true) return
        // Setting saving before the worker starts blocks any second save until the result is
        // posted.
        mutableMode.value = state.copy(saving = true, failed = false, cpuIssue = null)
        worker.execute {
            val result = runCatching {
                // CPU routing is only possible while the system framework is in the module scope.
                val hasSystemScope =
                    currentService.scope.any { scoped -> scoped == "system" || scoped == "android" }
                if (!hasSystemScope) {
                    throw CpuSettingsException(CpuIssue.SCOPE_REQUIRED)
                }
                cpuProfiles.select(workload, cores) { route ->
                    CpuRouting.publish(source, route)
                }
            }
            main.post {
                // If preferences changed through a rebind or death, the result is discarded. The
                // state posted by that rebind or death has already cleared saving.
                if (preferences !== source) return@post
                // On failure the previous CPU selection is kept and the error is shown only
                // through cpuIssue.
                mutableMode.value = state.copy(
                    cpu = result.getOrDefault(state.cpu),
                    saving = false,
                    failed = false,
                    cpuIssue = result.exceptionOrNull()?.cpuIssue(),
                )
            }
        }
    }

    /**
     * A CpuSettingsException passes its own issue through without logging. Any other error is
     * logged and reported as APPLY_FAILED.
     */
    private fun Throwable.cpuIssue(): CpuIssue {
        val issue = (this as? CpuSettingsException)?.issue
        if (issue != null) return issue
        Log.w(TAG, "Could not apply compilation CPU settings", this)
        return CpuIssue.APPLY_FAILED
    }

    internal fun selectRegistrationBoost(enabled: Boolean) {
        saveModePreference(
            update = { mode -> mode.copy(registrationBoost = enabled) },
            edit = { editor -> editor.putBoolean(RegistrationBoost.KEY, enabled) },
        )
    }

    internal fun selectSkipThermalStandby(enabled: Boolean) {
        saveModePreference(
            update = { mode -> mode.copy(thermalStandby = enabled) },
            edit = { editor -> editor.putBoolean(ThermalInstallStandby.KEY, enabled) },
        )
    }

    internal fun selectCoalesceSettingsWrites(enabled: Boolean) {
        saveModePreference(
            update = { mode -> mode.copy(writeCoalescing = enabled) },
            edit = { editor -> editor.putBoolean(InstallSettingsWrite.KEY, enabled) },
        )
    }

    /**
     * Shared save path for the mode and the boolean options. The update result is published only
     * after the commit succeeds; until then only the saving flag is shown.
     */
    private fun saveModePreference(
        update: (ModeState) -> ModeState,
        edit: (SharedPreferences.Editor) -> Unit,
    ) {
        val source = preferences ?: return
        val state = mutableMode.value ?: return
        if (state.saving) return
        val next = update(state)
        // If the update changes nothing, no write or saving state happens.
        if (next == state) return
        mutableMode.value = state.copy(saving = true, failed = false, cpuIssue = null)
        worker.execute {
            // commit writes synchronously on the worker. Both an exception and a false return
            // count as not saved.
            val saved = runCatching {
                val editor = source.edit()
                edit(editor)
                editor.commit()
            }.getOrDefault(false)
            main.post {
                if (preferences !== source) return@post
                // For example, if enabling registration boost fails to commit, the earlier state
                // comes back with registrationBoost still false and failed set to true.
                mutableMode.value = (if (saved) next else state).copy(
                    saving = false,
                    failed = !saved,
                    cpuIssue = null,
                )
            }
        }
    }

    internal fun selectMode(selection: InstallMode) {
        saveModePreference(
            update = { mode -> mode.copy(selection = selection) },
            edit = { editor -> editor.putString(InstallMode.SELECTION, selection.key) },
        )
    }

}
