package net.renvezo.installoptimization

/**
 * The defaults are stock mode, a default CPU selection, all options off and no save or error
 * pending.
 */
data class ModeState(
    val framework: String? = null,
    val selection: InstallMode = InstallMode.STOCK,
    val cpu: CpuSelection = CpuSelection(),
    val registrationBoost: Boolean = false,
    val skipThermalStandby: Boolean = false,
    val coalesceSettingsWrites: Boolean = false,
    val saving: Boolean = false,
    val error: Boolean = false,
    val cpuIssue: CpuIssue? = null,
)
