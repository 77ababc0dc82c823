/*
 * Unit checks of the module's rule classes without Android views: which install-mode cases return
 * "skip", how DeferredSessions tracks, finishes and expires session ids, how long
 * DeferredInstallWindow keeps an install window open, when GidSaveResults reuses a previous save,
 * and which SDK and digest pairs InstallerFramework accepts.
 */
package net.renvezo.installoptimization

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModuleRulesTest {
    @Test
    fun installModeFilters() {
        // Only two cases return "skip": FAST on install-bulk with speed-profile, and NO_PRECOMPILE
        // on install-dm with speed. STOCK, COMPILE_AFTER, the "installer" reason and the other
        // FAST cases all give null.
        assertNull(InstallMode.STOCK.filter(null, "install", "verify"))
        assertEquals("skip", InstallMode.FAST.filter(null, "install-bulk", "speed-profile"))
        assertNull(InstallMode.FAST.filter(null, "install", "speed"))
        assertNull(InstallMode.FAST.filter(null, "install-dm", "verify"))
        assertEquals("skip", InstallMode.NO_PRECOMPILE.filter(null, "install-dm", "speed"))
        assertNull(InstallMode.COMPILE_AFTER.filter("verify", "install", "verify"))
        assertNull(InstallMode.COMPILE_AFTER.filter(null, "bg-dexopt", "verify"))
        assertNull(InstallMode.NO_PRECOMPILE.filter(null, "installer", "verify"))
        // A stored name wins over the legacy flag; nothing stored, or no preferences at all, gives
        // STOCK.
        assertEquals(InstallMode.COMPILE_AFTER, InstallMode.fromStored("compile_after", legacyFast = true))
        assertEquals(InstallMode.STOCK, InstallMode.fromStored(null, legacyFast = false))
        assertEquals(InstallMode.STOCK, InstallMode.read(null))
    }

    @Test
    fun deferredSessionsFinishOnce() {
        val sessions = DeferredSessions()
        // Id 0 is refused. Id 3 is accepted and finishes once; a second finish fails even with
        // allowUntracked, and the finished id cannot be remembered again.
        assertFalse(sessions.remember(0, 0))
        assertTrue(sessions.remember(3, 0))
        assertTrue(sessions.hasActive(1))
        assertTrue(sessions.finish(3, succeeded = true))
        assertFalse(sessions.hasActive(1))
        assertFalse(sessions.finish(3, succeeded = true, allowUntracked = true))
        assertFalse(sessions.remember(3, 1))
        // An unknown id finishes only with allowUntracked.
        assertFalse(sessions.finish(4, succeeded = true))
        assertTrue(sessions.finish(5, succeeded = true, allowUntracked = true))
        assertTrue(sessions.remember(6, 0))
        // A session remembered at time 0 no longer counts as active 20 minutes and 1 ms later.
        assertFalse(sessions.hasActive(20 * 60_000L + 1))
        // After 2048 more ids a new id is refused, while 1001, already tracked, is still accepted.
        assertTrue((1..2048).all { sessions.remember(1000 + it, 0) })
        assertFalse(sessions.remember(9999, 0))
        assertTrue(sessions.remember(1001, 5))
    }

    @Test
    fun installWindowWaitsForQuietAndOpenSessions() {
        // Quiet time 100 ms, session timeout 1000 ms.
        val window = DeferredInstallWindow(quietMs = 100, sessionTimeoutMs = 1_000)
        assertEquals(0, window.remaining(0))
        window.begin(1, 0)
        // An open session begun at 0 holds the window for its full 1000 ms.
        assertEquals(1_000, window.remaining(0))
        window.finish(1, 50, queuedCompilation = false)
        // Finishing session 1 at 50 leaves the 100 ms quiet time.
        assertEquals(100, window.remaining(50))
        window.finish(2, 500, queuedCompilation = false)
        // Finishing session 2, never begun and with no queued compilation, leaves nothing to wait
        // for at 500.
        assertEquals(0, window.remaining(500))
        window.finish(2, 500, queuedCompilation = true)
        // With queued compilation, quiet time restarts at 500, so at 540 there are 60 ms left.
        assertEquals(60, window.remaining(540))
        window.begin(3, 0)
        // Session 3 begun at 0 runs out its timeout at 1000, and the quiet time has already
        // passed, so nothing is left.
        assertEquals(0, window.remaining(1_000))
    }

    @Test
    fun gidSaveResultsReusePreviousSaveOnlyWhenDefinitionsMatch() {
        val definitions = mapOf("camera" to PermissionGidDefinition(listOf(3003), perUser = false))
        // Results are looked up with the same flags object they were recorded with; a different
        // object finds nothing.
        val flags = Any()
        val first = GidSaveResults(definitions, intArrayOf(1))
        first.record(10001, flags, intArrayOf(3003))
        assertArrayEquals(intArrayOf(3003), first.get(10001, flags))
        assertNull(first.get(10001, Any()))
        val saved = first.finish()

        val next = GidSaveResults(definitions, intArrayOf(1), saved)
        // The saved result is found again in the next run, both by flags and in the current
        // generation; the two hits count as reused, one of them from the previous save.
        assertArrayEquals(intArrayOf(3003), next.get(10001, flags))
        assertArrayEquals(intArrayOf(3003), next.getInCurrentGeneration(10001))
        assertEquals(1, next.fromPreviousSave)
        assertEquals(2, next.reused)
        // A different int array or empty definitions stops the saved results from being used.
        assertNull(GidSaveResults(definitions, intArrayOf(2), saved).get(10001, flags))
        assertNull(GidSaveResults(emptyMap(), intArrayOf(1), saved).get(10001, flags))
        // With a limit of 1 the second record is not stored.
        val full = GidSaveResults(definitions, intArrayOf(1), limit = 1)
        full.record(1, flags, intArrayOf(1))
        full.record(2, flags, intArrayOf(2))
        assertNull(full.get(2, flags))
    }

    @Test
    fun reviewedFrameworkFeaturesNeedSdk37AndAKnownDigest() {
        val both = "f91580934cb971715a117ac640be05c62668c8a30a7d9c1d25f17243a924bce7"
        val settingsOnly = "6815d428c848860b601c372c22e522319998c067077d6bc6f5fb98bf7b91126b"
        val settings = InstallerFramework.Feature.SETTINGS_WRITE
        val gids = InstallerFramework.Feature.GID_HISTORY
        // The first digest allows both features and the second only settings writes; SDK 36 or a
        // null digest allows neither.
        assertTrue(InstallerFramework.supports(gids, 37, both))
        assertTrue(InstallerFramework.supports(settings, 37, settingsOnly))
        assertFalse(InstallerFramework.supports(gids, 37, settingsOnly))
        assertFalse(InstallerFramework.supports(settings, 36, both))
        assertFalse(InstallerFramework.supports(settings, 37, null))
    }
}
