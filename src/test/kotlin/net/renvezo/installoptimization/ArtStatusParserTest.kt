/*
 * Feeds ArtStatusParser hand-written dump text and compile output. In a dump, bracketed package
 * headers are followed by per-ABI lines, and only lines tagged [primary-abi] count. Mixing
 * compiled and uncompiled filters in one package gives PARTIAL. The compile cases pin which status
 * and filter tokens make a compile count as COMPILED, UNCHANGED or FAILED.
 */
package net.renvezo.installoptimization

import org.junit.Assert.assertEquals
import org.junit.Test

class ArtStatusParserTest {
    /**
     * Builds one primary-ABI line per filter, so a package can be given several filters to
     * combine.
     */
    private fun entry(vararg filters: String) =
        filters.joinToString("\n") { "    arm64: [status=$it] [reason=install] [primary-abi]" }

    @Test
    fun summarizesPrimaryFiltersPerPackage() {
        val dump = """
            |[full]
            |${entry("speed", "everything")}
            |[profile]
            |${entry("speed", "speed-profile")}
            |[partial]
            |${entry("speed", "verify")}
            |[uncompiled]
            |${entry("verify", "run-from-apk")}
            |[odd]
            |${entry("mystery")}
            |    arm: [status=speed] [reason=install]
        """.trimMargin()
        // Mixed filters resolve as follows: speed with everything gives FULL, speed with
        // speed-profile gives PROFILE, speed with verify gives PARTIAL and verify with
        // run-from-apk gives UNCOMPILED. Odd gets UNKNOWN because its arm line lacks
        // [primary-abi], so its speed does not count.
        assertEquals(
            mapOf(
                "full" to DexStatus.FULL, "profile" to DexStatus.PROFILE, "partial" to DexStatus.PARTIAL,
                "uncompiled" to DexStatus.UNCOMPILED, "odd" to DexStatus.UNKNOWN,
            ),
            ArtStatusParser.parse(dump),
        )
    }

    @Test
    fun repeatedHeadersMergeAndSecondaryDexIsIgnored() {
        val dump = """
            |[app]
            |${entry("speed")}
            |  Known secondary dex files:
            |${entry("verify")}
            |[app]  
            |${entry("speed-profile")}
        """.trimMargin()
        // The second header has trailing spaces yet still merges into app. The verify line after
        // "Known secondary dex files:" is dropped, so speed and speed-profile give PROFILE rather
        // than PARTIAL.
        assertEquals(mapOf("app" to DexStatus.PROFILE), ArtStatusParser.parse(dump))
    }

    @Test
    fun compileResultReadsFinalStatusAndFilter() {
        fun result(vararg lines: String) = ArtStatusParser.compileResult(lines.joinToString("\n"))
        assertEquals(CompileResult.COMPILED, result("[dexFile=a, status=PERFORMED, actualCompilerFilter=speed, x]", "Final Status: PERFORMED"))
        assertEquals(CompileResult.COMPILED, result("x status=PERFORMED actualCompilerFilter=speed-profile}", "Final Status: PERFORMED"))
        assertEquals(CompileResult.UNCHANGED, result("[dexFile=a, status=PERFORMED, actualCompilerFilter=verify,]", "Final Status: PERFORMED"))
        // status must stand as its own token: "xstatus=PERFORMED" does not count, nor does a
        // filter value with no closing comma or brace on the next line.
        assertEquals(CompileResult.UNCHANGED, result("[xstatus=PERFORMED, actualCompilerFilter=speed,]", "Final Status: PERFORMED"))
        assertEquals(CompileResult.UNCHANGED, result("[dexFile=a, status=PERFORMED, actualCompilerFilter=speed", "Final Status: PERFORMED"))
        // A final status of FAILED or SKIPPED, even indented, reads as unchanged, while output
        // with no Final Status line at all reads as failed.
        assertEquals(CompileResult.UNCHANGED, result("Final Status: FAILED", "  Final Status: SKIPPED"))
        assertEquals(CompileResult.FAILED, result("[dexFile=a, status=PERFORMED, actualCompilerFilter=speed,]"))
        // This case differs from the unchanged one above only in ending on CANCELLED rather than
        // SKIPPED.
        assertEquals(CompileResult.FAILED, result("Final Status: SKIPPED", "Final Status: CANCELLED"))
    }
}
