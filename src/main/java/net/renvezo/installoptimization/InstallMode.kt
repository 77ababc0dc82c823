/*
 * Turns the stored install-mode choice into an override for the compiler filter used during app
 * installs: null keeps the stock filter and "skip" replaces it. The companion object reads the
 * choice from SharedPreferences and falls back to an older boolean flag.
 */
package net.renvezo.installoptimization

import android.content.SharedPreferences

enum class InstallMode(val key: String) {
    STOCK("stock"),
    FAST("fast"),
    NO_PRECOMPILE("no_precompile"),
    COMPILE_AFTER("compile_after");

    /**
     * For example, FAST with reason "install-bulk" and stock filter "verify" returns "skip".
     * Reason "install-dm" returns null, because it is not in ordinary.
     */
    fun filter(explicit: String?, reason: String, stock: String): String? {
        if (explicit != null || reason != "install" && !reason.startsWith("install-")) return null
        return when (this) {
            STOCK -> null
            FAST -> if (reason in ordinary && stock in fastInstallFilters) "skip" else null
            NO_PRECOMPILE,
            COMPILE_AFTER,
                -> "skip"
        }
    }

    companion object {
        const val GROUP = "install_optimization"
        const val SELECTION = "install_mode"
        const val LEGACY_FAST = "prefer_fast_install"
        const val CPU_SET = "limited_dexopt_cpu_set"
        const val CPU_THREADS = "limited_dexopt_threads"

        private val fastInstallFilters = setOf("verify", "speed-profile")
        private val ordinary = setOf("install", "install-bulk", "install-bulk-secondary")

        /**
         * An unrecognised stored key maps to STOCK, and the legacy flag is read only when no key
         * is stored at all.
         */
        fun fromStored(key: String?, legacyFast: Boolean): InstallMode =
            key?.let { stored -> entries.find { mode -> mode.key == stored } ?: STOCK }
                ?: if (legacyFast) FAST else STOCK

        fun read(settings: SharedPreferences?): InstallMode =
            runCatching {
                fromStored(
                    settings?.getString(SELECTION, null),
                    settings?.getBoolean(LEGACY_FAST, false) == true,
                )
            }.getOrDefault(STOCK)
    }
}
