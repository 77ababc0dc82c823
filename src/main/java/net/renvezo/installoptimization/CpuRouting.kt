/*
 * Stores a CpuRoute in SharedPreferences, reads it back, and reports which install priority the
 * live dex2oat properties match. publish writes a flag, the boot id, and each workload's applied
 * values plus "before_"-prefixed before values in one synchronous commit, clearing the
 * single-profile keys. persistedRoute rebuilds the route only when every value is present and
 * valid. installPriority compares saved values with live properties, and falls back to the
 * single-profile keys when separate profiles are off.
 */
package net.renvezo.installoptimization

import android.content.SharedPreferences

internal object CpuRouting {
    private const val SEPARATE = "separate_cpu_profiles"
    private const val BOOT = "cpu_route_boot"
    private val background = CpuWorkload.AFTER_INSTALL

    /**
     * A null route stores the flag as false and puts null strings, which removes those keys; the
     * result is commit's success flag.
     */
    fun publish(settings: SharedPreferences, route: CpuRoute?): Boolean =
        settings.edit().putBoolean(SEPARATE, route != null)
            .putString(BOOT, route?.boot)
            .remove(InstallMode.CPU_THREADS)
            .remove(InstallMode.CPU_SET).also { editor ->
                CpuWorkload.entries.forEach { workload ->
                    val applied = route?.applied?.getValue(workload)
                    // getValue throws if either map lacks a workload, so a published route must
                    // cover every entry.
                    val before = route?.before?.getValue(workload)
                    editor.putString(workload.savedThreads, applied?.threads)
                    editor.putString(workload.savedCpus, applied?.cpus)
                    editor.putString("before_${workload.savedThreads}", before?.threads)
                    editor.putString("before_${workload.savedCpus}", before?.cpus)
                }
            }.commit()

    fun persistedRoute(settings: SharedPreferences): CpuRoute? {
        if (!settings.getBoolean(SEPARATE, false)) return null
        val boot = settings.getString(BOOT, null)?.takeIf(CpuProfiles::isBootId) ?: return null
        val before = persisted(settings, "before_") ?: return null
        val applied = persisted(settings, "") ?: return null
        return CpuRoute(boot, before, applied)
    }

    fun installPriority(settings: SharedPreferences, property: (String) -> String?): Int? {
        if (settings.getBoolean(SEPARATE, false)) {
            // INSTALL's priority is returned only when every workload's saved threads and cpus
            // equal the live properties; any mismatch gives null.
            return CpuWorkload.INSTALL.priority.takeIf {
                CpuWorkload.entries.all {
                    settings.getString(it.savedThreads, null) == property(it.threadsProperty) &&
                        settings.getString(it.savedCpus, null) == property(it.cpuProperty)
                }
            }
        }
        // Single-profile mode checks only the AFTER_INSTALL properties; a missing or empty saved
        // value gives null.
        val threads = settings.getString(InstallMode.CPU_THREADS, "").orEmpty()
        val cpus = settings.getString(InstallMode.CPU_SET, "").orEmpty()
        return background.priority.takeIf {
            threads.isNotEmpty() && cpus.isNotEmpty() &&
                property(background.threadsProperty) == threads && property(background.cpuProperty) == cpus
        }
    }

    private fun persisted(settings: SharedPreferences, prefix: String): Map<CpuWorkload, CpuLimit>? {
        val output = mutableMapOf<CpuWorkload, CpuLimit>()
        for (workload in CpuWorkload.entries) {
            // A missing or invalid value breaks the loop early, leaving the map short so the size
            // check returns null.
            val threads = settings.getString("$prefix${workload.savedThreads}", null) ?: break
            val cpus = settings.getString("$prefix${workload.savedCpus}", null) ?: break
            CpuLimit(threads, cpus).takeIf { it.isValid() }?.let { output[workload] = it } ?: break
        }
        return output.takeIf { it.size == CpuWorkload.entries.size }
    }
}
