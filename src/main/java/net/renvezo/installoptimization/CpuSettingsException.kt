/*
 * Carries a CpuIssue inside an IllegalStateException for callers to report.
 */
package net.renvezo.installoptimization

internal class CpuSettingsException(val issue: CpuIssue) : IllegalStateException()
