package net.renvezo.installoptimization

import io.github.libxposed.api.XposedFramework
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the module as the framework loads it into a Samsung phone's system_server (the stand-in),
 * prints its log, then passes one install through the hooked DexOptHelper with install_mode=fast.
 * Run: mvn -B test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStart {
    @After
    fun reset() = Host.reset()

    @Test
    fun start() {
        ShadowLog.stream = System.out
        XposedFramework.remotePreferences(InstallMode.GROUP).edit().putString("install_mode", "fast").commit()
        val server = SystemServer()
        server.startModule()
        println("DexoptParams: " + server.installParams("com.example.notes"))
    }
}
