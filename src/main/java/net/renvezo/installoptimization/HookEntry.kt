package net.renvezo.installoptimization

/**
 * Log tag for every message this module writes.
 */
const val TAG = "InstallOptimization"
