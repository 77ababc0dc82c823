/*
 * Drives the app the way a user opens it: installs the sample apps, binds the framework service
 * and launches MainActivity, then waits for the mode to load before switching to the second tab.
 * It waits again for the app list before capturing that tab. After each wait, show prints the
 * visible texts of that tab's panel and renders the whole window into a PNG under target.
 */
package net.renvezo.installoptimization

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.io.File
import net.renvezo.installoptimization.Host.view
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the settings app as a user opens it, on Robolectric with the stand-in framework service
 * and phone: prints what each tab shows and saves target/tab-mode.png and target/tab-apps.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
class AppStart {
    @After
    fun reset() = Host.reset()

    @Test
    fun start() {
        Host.installSamples()
        Host.bind()
        val activity = Host.launch()
        // Binding is asynchronous, so the mode panel is captured only after the framework name has
        // reached the mode state.
        Host.await { Host.app.mode.value?.framework != null }
        show(activity, "mode", R.id.mode_panel)
        activity.view<TabLayout>(R.id.tabs).run { selectTab(getTabAt(1)) }
        // Waits until the app list has loaded and no work is running, so the capture shows the
        // final rows rather than a loading state.
        Host.await { Host.app.dexopt.state.value?.run { loaded && !busy } == true }
        show(activity, "apps", R.id.apps_panel)
    }

    private fun show(activity: MainActivity, tab: String, panel: Int) {
        println("== $tab tab")
        texts(activity.view(panel))
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the w400dp-h880dp qualifier
        // fixes.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/tab-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View) {
        // A hidden view ends the walk for its whole subtree, so texts inside GONE or INVISIBLE
        // parents are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it)) }
    }
}
