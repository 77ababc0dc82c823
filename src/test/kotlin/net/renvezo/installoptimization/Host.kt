package net.renvezo.installoptimization

import android.os.Looper
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part in tests: the app, the stand-in framework's service and the main looper. */
internal object Host {
    val app get() = RuntimeEnvironment.getApplication() as InstallOptimizationApplication

    val remote get() = XposedFramework.remotePreferences(InstallMode.GROUP)

    fun bind(scope: List<String> = listOf("system"), name: String = "Stand-in framework") =
        XposedService(name, scope).also(XposedServiceHelper::bind)

    /** Runs the main looper until [done] holds, while the app's workers finish. */
    fun await(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("Timed out")
    }

    fun reset() {
        XposedServiceHelper.reset()
        XposedFramework.reset()
    }
}
