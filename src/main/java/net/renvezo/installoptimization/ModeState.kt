/*
 * Holds one snapshot of the mode screen: framework name, chosen mode, CPU selection, three
 * switches, and saving, failure and CPU issue flags.
 */
package net.renvezo.installoptimization

data class ModeState(
    val framework: String? = null,
    val selection: InstallMode = InstallMode.STOCK,
    val cpu: CpuSelection = CpuSelection(),
    val registrationBoost: Boolean = false,
    val thermalStandby: Boolean = false,
    val writeCoalescing: Boolean = false,
    val saving: Boolean = false,
    val failed: Boolean = false,
    val cpuIssue: CpuIssue? = null,
)
