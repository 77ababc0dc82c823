/*
 * Tests drive the app through this object. install adds packages to the package manager and writes
 * each one's compiler filter as a file under the phone directory. bind hands the app an
 * XposedService whose remote preferences default to the framework's group store. launch, pick,
 * idle and await step the main looper. State lives in the phone directory, the framework store and
 * the helper's bound service; reset clears all three, and every Robolectric test class here calls
 * it after each test.
 */
package net.renvezo.installoptimization

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow

/**
 * The host's part in tests and starts: the app, the stand-in framework's service, the stand-in
 * phone (stubs/bin, state in PHONE_STATE) and the main looper.
 */
internal object Host {
    val app get() = RuntimeEnvironment.getApplication() as InstallOptimizationApplication

    val remote get() = XposedFramework.remotePreferences(InstallMode.GROUP)

    /**
     * Deleted when the object is first used, so a run starts with an empty phone; PHONE_STATE can
     * move it.
     */
    val phone = File(System.getenv("PHONE_STATE") ?: "target/phone").apply { deleteRecursively() }

    /**
     * The default "system" scope is what the CPU features need; a test can pass its own
     * preferences to count or fail edits.
     */
    fun bind(scope: List<String> = listOf("system"), preferences: SharedPreferences = remote) =
        object : XposedService("Stand-in framework", scope) {
            override fun getRemotePreferences(group: String) = preferences
        }.also(XposedServiceHelper::bind)

    /** Installs an app into Android's package manager and, with code, into the stand-in phone. */
    fun install(packageName: String, label: String, filter: String?, flags: Int = 0) {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            // Only an app given a filter gets FLAG_HAS_CODE and a phone file; null means an app
            // with no code.
            this.flags = flags or if (filter == null) 0 else ApplicationInfo.FLAG_HAS_CODE
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = info
        })
        filter?.let { compiled(packageName, it) }
    }

    /**
     * Each package's file holds one line with its filter; the parent directory is created on first
     * use.
     */
    fun compiled(packageName: String, filter: String) =
        File(phone, "packages/$packageName").apply { parentFile!!.mkdirs() }.writeText("$filter\n")

    /**
     * An empty file whose presence alone marks a phone condition such as root-denied.
     */
    fun phoneFlag(name: String) = File(phone.apply { mkdirs() }, name).writeText("")

    fun property(name: String) = File(phone, "props/$name").takeIf { it.exists() }?.readText().orEmpty()

    /** A few apps: one verify, one speed-profile, one speed, one with no code. */
    fun installSamples() {
        // The app's own package is already installed, so only its phone file is written.
        compiled(app.packageName, "speed")
        install("com.example.notes", "Notes", "verify")
        install("com.example.maps", "Maps", "speed-profile")
        install("com.example.camera", "Camera", "speed")
        install("com.example.theme", "Theme", null)
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    fun MainActivity.pick(id: Int, position: Int) {
        // The dropdown must be shown and the looper idled before a popup exists to click.
        view<MaterialAutoCompleteTextView>(id).showDropDown()
        idle()
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the app's workers finish. */
    fun await(done: () -> Boolean) {
        // Up to 3000 rounds with 10 ms sleeps, about 30 seconds plus idle time; the looper is
        // idled before each check so results posted by workers are applied.
        repeat(3000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("Timed out")
    }

    fun reset() {
        XposedServiceHelper.reset()
        XposedFramework.reset()
        phone.deleteRecursively()
    }
}
