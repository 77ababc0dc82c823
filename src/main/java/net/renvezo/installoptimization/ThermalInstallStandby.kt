/*
 * Holds one string constant, KEY, for use elsewhere.
 */
package net.renvezo.installoptimization

object ThermalInstallStandby {
    const val KEY = "skip_thermal_install_standby"
}
