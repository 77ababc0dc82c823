/*
 * Applies per-workload thread-count and CPU-list system properties through a root shell and
 * records in private preferences which values the app set and what they replaced. Each public
 * method first reads the live state (boot id, online CPUs, every workload's properties) with read
 * and the saved ownership record with load. It then either reports that state or plans and writes
 * new values with apply. apply writes the properties, saves the record, publishes the resulting
 * route, and rolls both back on failure. A record is trusted only for the boot it was saved in and
 * while the live values still match it.
 */
package net.renvezo.installoptimization

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * All three public methods are synchronized, so reads, writes and preference updates from one
 * instance never interleave.
 */
class CpuProfiles(context: Context) {
    private val saved = context.getSharedPreferences("cpu_profiles", Context.MODE_PRIVATE)

    @Synchronized
    @Throws(JSONException::class)
    fun reconnect(enabled: Boolean, publish: (CpuRoute?) -> Boolean): CpuSelection {
        // With no saved record there is nothing to restore, so this path needs neither root nor a
        // shell call.
        if (!hasSavedValues()) return CpuSelection()
        requireRoot()
        val live = read()
        // A record that cannot be loaded still yields a selection sized to the online CPUs, with
        // no limits.
        val restored = load(live) ?: return CpuSelection(live.online.size)
        // Stored counts are clamped to the current online count, so plan's exact-count requirement
        // can still be met after CPUs go offline; for example, 6 with 4 online becomes 4.
        val limits = restored.limits.mapValues { it.value.coerceIn(0, live.online.size) }
        val selection = CpuSelection(live.online.size, limits)
        // When disabled, the restored limits are only reported, and nothing is written or
        // published.
        return if (enabled) apply(live, restored, selection.limits, publish) else selection
    }

    @Synchronized
    @Throws(JSONException::class)
    fun commandPriority(batch: Boolean): String? {
        if (!hasSavedValues()) return null
        val live = read()
        // A priority is returned only while the live properties are exactly what this app last
        // applied.
        val owned = load(live)?.takeIf { it.applied == live.values } ?: return null
        return when {
            owned.legacy -> CpuWorkload.AFTER_INSTALL.commandPriority
            batch -> CpuWorkload.BATCH.commandPriority
            else -> null
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun select(workload: CpuWorkload, count: Int, publish: (CpuRoute?) -> Boolean): CpuSelection {
        requireRoot()
        val live = read()
        // Zero is accepted and clears that workload's profile; counts above the online CPU count
        // fail here with IllegalArgumentException.
        require(count in 0..live.online.size)
        val owned = load(live)
        // The new count overrides only the given workload, and the other saved limits are carried
        // over after clamping.
        val limits = (owned?.limits.orEmpty()).mapValues { it.value.coerceIn(0, live.online.size) } +
            (workload to count)
        return apply(live, owned, limits, publish)
    }

    /**
     * Snapshot of the device taken by read in one root shell call.
     */
    private data class Live(
        val boot: String,
        val values: Map<CpuWorkload, CpuLimit>,
        val online: List<Int>,
    )

    /**
     * Ownership record: before holds the values to return to, applied holds what was written, and
     * legacy marks the single-profile storage format so save keeps writing it.
     */
    private data class Owned(
        val boot: String,
        val before: Map<CpuWorkload, CpuLimit>,
        val applied: Map<CpuWorkload, CpuLimit>,
        val limits: Map<CpuWorkload, Int>,
        val legacy: Boolean = false,
    ) {
        fun route(): CpuRoute = CpuRoute(boot, before, applied)
    }

    private fun apply(
        live: Live,
        existing: Owned?,
        limits: Map<CpuWorkload, Int>,
        publish: (CpuRoute?) -> Boolean,
    ): CpuSelection {
        // A record from the current boot must match the live values as either applied or before;
        // any other value means something else changed the properties, and this check stops the
        // app from overwriting it.
        check(existing == null || existing.boot != live.boot || live.values == existing.applied ||
            live.values == existing.before) { "ART CPU properties changed outside the app" }
        // While the app still owns the live values, the original baseline is kept; otherwise the
        // live values become the new baseline.
        val before = if (existing != null && existing.applied == live.values) existing.before else live.values
        val hasProfiles = limits.values.any { it > 0 }
        var applied = false
        val planned = plan(before, limits, live.online)
        val next = Owned(live.boot, before, planned, limits)
        return try {
            run {
                if (planned != live.values) {
                    // A failed write is tolerated if a re-read shows the planned values are in
                    // place, and applied stays false in that case.
                    runCatching { write(live.values, planned) }.also {
                        applied = it.isSuccess
                        if (it.isFailure && read().values != planned) throw it.exceptionOrNull()!!
                    }
                }
                // The record is saved before publishing, so a failed publish is handled by the
                // catch block, which can restore the previous record.
                if (hasProfiles) save(next)
                check((if (hasProfiles) next.route() else null).let(publish)) { "Unable to publish CPU routes" }
                // Clearing happens only after a null route has been published successfully.
                if (!hasProfiles) save(null)
                CpuSelection(live.online.size, limits)
            }
        } catch (failure: Exception) {
            // Undo the property change and keep the previous ownership record if the properties are back.
            val reverted = runCatching {
                // The write is undone only if this call wrote it and the planned values are still
                // live, so changes made since are left alone.
                if (applied && read().values == planned) write(planned, live.values)
                read().values == live.values
            }.getOrDefault(false)
            // The old record is put back only when the properties are confirmed to be back to
            // their pre-call values.
            if (reverted) save(existing)
            throw failure
        }
    }

    private fun requireRoot() {
        if (!RootShell.available()) throw CpuSettingsException(CpuIssue.ROOT_REQUIRED)
    }

    /**
     * Detects either storage format: the JSON snapshot or the legacy boot key.
     */
    private fun hasSavedValues(): Boolean = saved.contains(SNAPSHOT) || saved.contains("boot")

    private fun read(): Live {
        val command = buildString {
            // Command substitution strips trailing newlines, so each value ends up on its own
            // key=value line.
            appendLine("printf 'boot=%s\\nonline=%s\\n' \"\$(cat /proc/sys/kernel/random/boot_id)\" \"\$(cat /sys/devices/system/cpu/online)\" ")
            CpuWorkload.entries.forEach { workload ->
                appendLine("printf '%s=%s\\n' '${workload.threadsProperty}' \"\$(getprop ${workload.threadsProperty})\"")
                appendLine("printf '%s=%s\\n' '${workload.cpuProperty}' \"\$(getprop ${workload.cpuProperty})\"")
            }
        }
        // getValue below throws if any expected key is missing from the output.
        val parsed = RootShell.run(command).requireSuccess().lineSequence().mapNotNull(::parseLine).toMap()
        val boot = parsed.getValue("boot")
        check(isBootId(boot))
        val online = cpuIds(parsed.getValue("online"))
        check(online.isNotEmpty())
        val values = CpuWorkload.entries.associateWith { workload ->
            CpuLimit(parsed.getValue(workload.threadsProperty), parsed.getValue(workload.cpuProperty))
                .also(::validate)
        }
        return Live(boot, values, online)
    }

    /**
     * Splits at the first '=' only, so values may contain '='; lines without one are dropped.
     */
    private fun parseLine(line: String): Pair<String, String>? =
        line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }

    /**
     * Only properties whose values differ are touched. The script exits 41 if the device no longer
     * holds the expected values. If setting or verifying the new values fails, it restores, in
     * reverse order, each key that now holds the new value, then exits 42.
     */
    private fun write(expected: Map<CpuWorkload, CpuLimit>, target: Map<CpuWorkload, CpuLimit>) {
        val current = CpuRoute.properties(expected)
        val wanted = CpuRoute.properties(target)
        val changed = current.keys.filter { current[it] != wanted[it] }
        val apply = changed.joinToString(" && ") { putPropCommand(it, wanted.getValue(it)) }
        val rollback = changed.asReversed().joinToString("\n") { key ->
            """if [ "${'$'}(getprop $key)" = '${wanted.getValue(key)}' ]; then ${putPropCommand(key, current.getValue(key))}; fi"""
        }
        val command = """
            resetprop_bin=${'$'}(command -v resetprop)
            if [ -z "${'$'}resetprop_bin" ]; then
              for candidate in /data/adb/ksu/bin/resetprop /data/adb/magisk/resetprop /data/adb/ap/bin/resetprop; do
                if [ -x "${'$'}candidate" ]; then resetprop_bin=${'$'}candidate; break; fi
              done
            fi
            [ -n "${'$'}resetprop_bin" ] || exit 40
            put_prop() {
              "${'$'}resetprop_bin" -n "${'$'}1" "${'$'}2"
            }
            ${verifyCommand(current)} || exit 41
            if $apply && ${verifyCommand(wanted)}; then exit 0; fi
            $rollback
            exit 42
        """.trimIndent()
        val result = RootShell.run(command)
        // Exit 40 means no resetprop binary was found on PATH or at the listed locations.
        if (result.code == 40) throw CpuSettingsException(CpuIssue.RESETPROP_MISSING)
        result.requireSuccess()
    }

    /**
     * Builds one shell condition that is true only if every property equals its value.
     */
    private fun verifyCommand(expected: Map<String, String>): String = expected.entries.joinToString(" && ") { (key, value) ->
        """[ "${'$'}(getprop $key)" = '$value' ]"""
    }

    private fun putPropCommand(property: String, value: String): String =
        "put_prop '$property' '$value'"

    /**
     * The JSON snapshot stores every workload and takes precedence. Otherwise the legacy keys
     * describe AFTER_INSTALL only, and the other workloads are filled from live values so they
     * always compare as unchanged.
     */
    @Throws(JSONException::class)
    private fun load(live: Live): Owned? {
        saved.getString(SNAPSHOT, null)?.let {
            val json = JSONObject(it)
            val boot = json.getString("boot")
            check(isBootId(boot))
            val limits = CpuWorkload.entries.associateWith { workload ->
                json.getJSONObject("limits").getInt(workload.key)
            }
            return Owned(boot, loadPairs(json, "before"), loadPairs(json, "applied"), limits)
        }
        // Single-profile format kept under separate keys for AFTER_INSTALL only.
        val boot = saved.getString("boot", null)?.takeIf(::isBootId) ?: return null
        val workload = CpuWorkload.AFTER_INSTALL
        val before = CpuLimit(saved.getString("before_threads", "") ?: "", saved.getString("before_cpus", "") ?: "")
        val applied = CpuLimit(saved.getString("applied_threads", "") ?: "", saved.getString("applied_cpus", "") ?: "")
        validate(before)
        validate(applied)
        // A legacy record whose applied thread count is not an integer is treated as absent.
        val limit = applied.threads.toIntOrNull() ?: return null
        return Owned(
            boot = boot,
            before = live.values + (workload to before),
            applied = live.values + (workload to applied),
            limits = mapOf(workload to limit),
            legacy = true,
        )
    }

    @Throws(JSONException::class)
    private fun loadPairs(json: JSONObject, key: String): Map<CpuWorkload, CpuLimit> =
        CpuWorkload.entries.associateWith { workload ->
            json.getJSONObject(key).getJSONObject(workload.key).let {
                CpuLimit(it.getString("threads"), it.getString("cpus"))
            }.also(::validate)
        }

    /**
     * The store is always cleared first, so null erases both formats and a save never leaves keys
     * from the other format behind.
     */
    private fun save(owned: Owned?) {
        val edit = saved.edit().clear()
        if (owned != null && owned.legacy) {
            val workload = CpuWorkload.AFTER_INSTALL
            edit.putString("boot", owned.boot)
                .putString("before_threads", owned.before.getValue(workload).threads)
                .putString("before_cpus", owned.before.getValue(workload).cpus)
                .putString("applied_threads", owned.applied.getValue(workload).threads)
                .putString("applied_cpus", owned.applied.getValue(workload).cpus)
        } else if (owned != null) {
            // Workloads without a limit are stored as 0, so load can read a value for every entry.
            val limits = JSONObject().apply { CpuWorkload.entries.forEach { put(it.key, owned.limits[it] ?: 0) } }
            edit.putString(SNAPSHOT, JSONObject().put("boot", owned.boot)
                .put("before", savePairs(owned.before)).put("applied", savePairs(owned.applied))
                .put("limits", limits).toString())
        }
        // commit writes synchronously, and a false result throws IllegalStateException rather than
        // leaving the record in doubt.
        check(edit.commit())
    }

    @Throws(JSONException::class)
    private fun savePairs(values: Map<CpuWorkload, CpuLimit>): JSONObject = JSONObject().apply {
        values.forEach { (workload, value) ->
            put(workload.key, JSONObject().put("threads", value.threads).put("cpus", value.cpus))
        }
    }

    private fun validate(limit: CpuLimit) {
        check(limit.isValid())
    }

    companion object {
        private const val SNAPSHOT = "separate_profiles_snapshot"
        private val bootSyntax = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val cpuSyntax = Regex("[0-9]+(-[0-9]+)?")

        fun isBootId(value: String): Boolean = bootSyntax.matches(value)

        /**
         * Parses lists like "0-3,6" into [0,1,2,3,6], sorted and without duplicates. Any malformed
         * item, reversed range or id outside 0..127 returns an empty list, and so does an empty
         * string.
         */
        fun cpuIds(text: String): List<Int> {
            val ids = sortedSetOf<Int>()
            text.split(',').forEach { item ->
                if (!cpuSyntax.matches(item)) return emptyList()
                val bounds = item.split('-').map(String::toInt)
                val start = bounds.first()
                val end = bounds.last()
                if (start !in 0 until 128 || end !in start until 128) return emptyList()
                ids.addAll(start..end)
            }
            return ids.toList()
        }

        /**
         * Tries the sysfs online list first, then sysconf, then the runtime processor count, and
         * clamps the result to 1..128.
         */
        fun onlineCoreCount(): Int = (runCatching {
            val text = File("/sys/devices/system/cpu/online").readText()
            cpuIds(text.trim())
        }.getOrDefault(emptyList())
            .size.takeIf { it > 0 }
            ?: runCatching { Os.sysconf(OsConstants._SC_NPROCESSORS_ONLN).toInt() }
                .getOrDefault(Runtime.getRuntime().availableProcessors()))
            .coerceIn(1, 128)

        /**
         * Computes the target values for every workload, with BATCH's baseline used to fill in
         * missing values.
         */
        fun plan(
            baseline: Map<CpuWorkload, CpuLimit>,
            limits: Map<CpuWorkload, Int>,
            online: List<Int>,
        ): Map<CpuWorkload, CpuLimit> {
            val fallback = baseline.getValue(CpuWorkload.BATCH)
            // A positive BATCH limit means other workloads with no limit of their own must get
            // explicit values rather than empty ones.
            val hasSeparateProfiles = (limits[CpuWorkload.BATCH] ?: 0) > 0
            return CpuWorkload.entries.associateWith { workload ->
                val current = baseline.getValue(workload)
                when (val count = limits[workload] ?: 0) {
                    // Empty fields are filled from BATCH, or else from the online set; with online
                    // [0,1,2,3] that gives threads "4" and cpus "0,1,2,3".
                    0 -> if (workload != CpuWorkload.BATCH && hasSeparateProfiles) {
                        CpuLimit(
                            threads = current.threads.ifEmpty { fallback.threads.ifEmpty { online.size.toString() } },
                            cpus = current.cpus.ifEmpty { fallback.cpus.ifEmpty { online.joinToString(",") } },
                        )
                    } else {
                        current
                    }
                    else -> {
                        val preferred = cpuIds(current.cpus.ifEmpty { fallback.cpus })
                        // Preferred CPUs that are online come first, then the remaining online
                        // CPUs. With cpus "4-7", all 8 online and count 2, the result is "4,5".
                        val available = (preferred.filter { it in online } + online).distinct()
                            .take(count).sorted()
                        // Fails if count exceeds the online CPUs; callers clamp or check the count
                        // beforehand.
                        require(available.size == count)
                        CpuLimit(count.toString(), available.joinToString(","))
                    }
                }
            }
        }
    }
}
