/*
 * Holds a list of group IDs together with a per-user flag.
 */
package net.renvezo.installoptimization

data class PermissionGidDefinition(val gids: List<Int>, val perUser: Boolean)
