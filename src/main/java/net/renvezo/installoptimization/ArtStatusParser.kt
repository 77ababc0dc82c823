/*
 * Parses ART dump text into a per-package DexStatus map and grades compile command output. parse
 * gathers the status filter from each primary-abi line under a package header, and summarize then
 * grades those filters; compileResult uses only the shared filter sets.
 */
package net.renvezo.installoptimization

object ArtStatusParser {
    private val packageHeader = Regex("^\\[([A-Za-z0-9_.]+)]$")
    private val filter = Regex("\\[status=([a-z0-9-]+)]")
    private val full = setOf("speed", "everything", "space", "balanced", "time")
    private val profile = setOf("speed-profile", "everything-profile", "space-profile")
    private val verifiedOnly = setOf("verify", "extract", "assume-verified", "quicken", "skip", "run-from-apk", "run-from-vdex", "run-from-apk-fallback")
    /**
     * The lookahead needs a comma, brace or whitespace right after the name, so a filter that ends
     * the line is not matched.
     */
    private val actualFilter = Regex("actualCompilerFilter=([a-z0-9-]+)(?=[,}\\s])")
    private val performed = Regex("(?:^|[,\\s])status=PERFORMED(?=[,}\\s])")

    fun parse(dump: String): Map<String, DexStatus> {
        val result = mutableMapOf<String, MutableList<String>>()
        var current: MutableList<String>? = null
        var inPrimaryAbi = false
        dump.lineSequence().forEach { line ->
            val packageName = packageHeader.matchEntire(line.trimEnd())?.groupValues?.get(1)
            if (packageName != null) {
                // getOrPut keeps one list per package, so a repeated header adds to the same list.
                current = result.getOrPut(packageName, ::mutableListOf)
                inPrimaryAbi = true
                return@forEach
            }
            // Secondary dex entries of a package are not counted.
            if (line.trimStart().startsWith("known secondary dex files", ignoreCase = true)) {
                inPrimaryAbi = false
            }
            // Lines before the first header are skipped, since the flag starts out false.
            if (inPrimaryAbi && line.contains("[primary-abi]")) {
                filter.find(line)?.groupValues?.get(1)?.let { current?.add(it) }
            }
        }
        return result.mapValues { (_, filters) -> summarize(filters) }
    }

    fun compileResult(output: String): CompileResult {
        val finalStatus = output.lineSequence()
            .lastOrNull { it.trimStart().startsWith("Final Status:") }
            ?.substringAfter(':')
            ?.trim()
        // PERFORMED becomes COMPILED only if some line also reports status=PERFORMED with a full
        // or profile filter. Any other status, including a missing Final Status line, is FAILED.
        return when (finalStatus) {
            "PERFORMED" -> output.lineSequence().any { line ->
                performed.containsMatchIn(line) &&
                    actualFilter.find(line)?.groupValues?.get(1)?.let { it in full || it in profile } == true
            }.let { if (it) CompileResult.COMPILED else CompileResult.UNCHANGED }
            "SKIPPED" -> CompileResult.UNCHANGED
            else -> CompileResult.FAILED
        }
    }

    /**
     * Checks run strictest first: [speed, speed-profile] fails all-full but passes
     * full-or-profile, giving PROFILE, while [speed, verify] gives PARTIAL.
     */
    private fun summarize(filters: List<String>): DexStatus = when {
        filters.isEmpty() -> DexStatus.UNKNOWN
        filters.all { it in full } -> DexStatus.FULL
        filters.all { it in full || it in profile } -> DexStatus.PROFILE
        filters.any { it in full || it in profile } -> DexStatus.PARTIAL
        filters.all { it in verifiedOnly } -> DexStatus.UNCOMPILED
        else -> DexStatus.UNKNOWN
    }
}
