/*
 * Checks that the application picks up the framework name and saved install mode once a service is
 * bound, and how InstallMode.read treats stored values: the legacy prefer_fast_install flag alone
 * gives FAST.
 */
package net.renvezo.installoptimization

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallOptimizationApplicationTest {
    @After
    fun reset() = Host.reset()

    @Test
    fun boundServiceLoadsFrameworkAndSavedMode() {
        Host.remote.edit().putString("install_mode", "fast").commit()
        Host.bind()
        Host.await { Host.app.mode.value?.framework != null }
        assertEquals("Stand-in framework", Host.app.mode.value?.framework)
        assertEquals(InstallMode.FAST, Host.app.mode.value?.selection)
    }

    @Test
    fun storedModeFallsBack() {
        Host.remote.edit().putBoolean("prefer_fast_install", true).commit()
        assertEquals(InstallMode.FAST, InstallMode.read(Host.remote))
        // install_mode overrides the legacy flag even when its value is unknown, and an unknown
        // value gives STOCK.
        Host.remote.edit().putString("install_mode", "turbo").commit()
        assertEquals(InstallMode.STOCK, InstallMode.read(Host.remote))
    }
}
