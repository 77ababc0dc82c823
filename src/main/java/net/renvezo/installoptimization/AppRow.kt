/*
 * Pairs an installed app with whether it may be compiled.
 */
package net.renvezo.installoptimization

data class AppRow(val app: InstalledApp, val allowCompilation: Boolean)
