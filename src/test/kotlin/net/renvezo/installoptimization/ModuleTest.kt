package net.renvezo.installoptimization

import android.content.pm.PackageInstaller
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemProperties
import io.github.libxposed.api.XposedFramework
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val server = SystemServer()
    private val remote = XposedFramework.remotePreferences(InstallMode.GROUP)
    /**
     * This boot's id. A published CpuRoute carrying this id is left alone, and only one carrying a
     * different id gets its limits restored at start.
     */
    private val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()

    @After
    fun reset() = Host.reset()

    /**
     * Only String or Boolean values are accepted. Any other value fails the Boolean cast with a
     * ClassCastException.
     */
    private fun saved(key: String, value: Any) {
        remote.edit().apply { if (value is String) putString(key, value) else putBoolean(key, value as Boolean) }.commit()
    }

    /**
     * This is a prefix match, so a line passes whatever fields follow the checked text.
     */
    private fun logged(line: String) = ShadowLog.getLogsForTag(TAG).any { it.msg.startsWith(line) }

    private fun filter(params: Any?) = params!!.javaClass.getMethod("getCompilerFilter").invoke(params)

    private fun session(id: Int, packageName: String, baseFile: File? = null) = server.new(
        "com.android.server.pm.PackageInstallerSession", id, packageName,
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL), baseFile,
    )

    private fun validated(session: Any) = server.call(session, SESSION, "streamValidateAndCommit")

    /**
     * A code of 1 is PackageManager.INSTALL_SUCCEEDED, and the call passes an empty message and
     * null extras.
     */
    private fun finished(session: Any, code: Int) = server.call(session, SESSION, "dispatchSessionFinished", code, "", null)

    @Test
    fun startsOnSamsungOnly() {
        // The default manufacturer is samsung, so this start installs the hooks and logs which
        // ones are enabled.
        val module = server.startModule()
        assertTrue(
            logged(
                "INSTALL_OPTIMIZATION_HOOK_READY background=true deferred=true registration=true thermalStandby=true " +
                    "settingsCoalescing=true listGids=true intentCopy=false",
            ),
        )
        // Clears the host and the logs so the second start is judged on its own; the first module
        // keeps its handles.
        Host.reset()
        ShadowLog.clear()
        // A Google build gets no hooks and logs no ready line.
        assertTrue(SystemServer().startModule("Google").hookHandles.isEmpty())
        assertFalse(logged("INSTALL_OPTIMIZATION_HOOK_READY"))
        assertTrue(module.hookHandles.isNotEmpty())
    }

    @Test
    fun installDexoptFollowsTheSavedMode() {
        // The stock install dexopt reads this property, so the unhooked params use verify.
        SystemProperties.set("pm.dexopt.install", "verify")
        server.startModule()
        // Plain reflection bypasses the hooks and gives the stock params, which stock mode must
        // match exactly.
        val stock = server.method("com.android.server.pm.DexOptHelper", "getDexoptParamsByInstallRequest")
            .apply { isAccessible = true }.invoke(null, server.new("com.android.server.pm.InstallRequest", "a.b", 7, null))
        assertEquals(stock.toString(), server.installParams("a.b").toString())
        saved("install_mode", "fast")
        // In fast mode the install filter becomes skip, but an explicit filter such as speed is
        // kept.
        assertEquals("skip", filter(server.installParams("a.b")))
        assertEquals("speed", filter(server.installParams("a.b", explicitFilter = "speed")))
        saved("install_mode", "compile_after")
        // compile_after also skips at install time, except for the module's own package, which
        // keeps the property's verify.
        assertEquals("skip", filter(server.installParams("a.b", sessionId = 8)))
        assertEquals("verify", filter(server.installParams(BuildConfig.APPLICATION_ID, sessionId = 9)))

        saved("install_mode", "stock")
        val applied = CpuWorkload.entries.associateWith { CpuLimit("1", "0") }
        CpuRouting.publish(remote, CpuRoute(bootId, applied, applied))
        CpuRoute.properties(applied).forEach(SystemProperties::set)
        assertTrue(server.installParams("a.b").toString().contains("priorityClass=80"))
    }

    @Test
    fun skippedInstallsCompileWithSpeedOnceQuiet() {
        saved("install_mode", "compile_after")
        server.startModule()
        val packages = server.packages.field("packages") as MutableMap<String, Any>
        val code = server.new("com.android.server.pm.pkg.AndroidPackageSplit", true)
        listOf("com.example.notes", "com.example.next").forEach {
            packages[it] = server.new("com.android.server.pm.pkg.PackageState", server.new("com.android.server.pm.pkg.AndroidPackage", listOf(code)))
        }
        // An APK whose java_init.list names this module's entry class, installed by the second
        // session.
        val apk = File("target/next-module.apk").apply {
            ZipOutputStream(outputStream()).use {
                it.putNextEntry(ZipEntry("META-INF/xposed/java_init.list"))
                it.write("${HookEntry::class.java.name}\n".toByteArray())
            }
        }
        val ordinary = session(11, "com.example.notes")
        val hotReload = session(12, "com.example.next", apk)
        // Each session validates, gets install params under its own id, then finishes with
        // success.
        listOf(ordinary to 11, hotReload to 12).forEach { (session, id) ->
            assertEquals(true, validated(session))
            server.installParams(session.field("mPackageName") as String, sessionId = id)
            finished(session, 1)
        }
        // Moves the Robolectric clock 3 seconds forward so the deferred compile can start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val compiled = server.art.field("compiled") as List<*>
        Host.await { compiled.isNotEmpty() }
        // Leaves time for a second compile to land, so the exact-list check below would catch it.
        Thread.sleep(300)
        assertEquals(listOf("com.example.notes speed 40"), compiled)
    }

    @Test
    fun backgroundBatchLosesPackagesInNoPrecompileMode() {
        server.startModule()
        (server.packages.field("packages") as MutableMap<String, Any?>)["com.example.notes"] = null
        val snapshot = server.packages.javaClass.getMethod("withFilteredSnapshot").invoke(server.packages)
        fun packages(reason: String) = server.call(server.art, "com.android.server.art.ArtManagerLocal", "getBatchDexoptParams", snapshot, reason, CancellationSignal())
            .let { it!!.javaClass.getMethod("getPackages").invoke(it) }
        assertEquals(listOf("com.example.notes"), packages("bg-dexopt"))
        // no_precompile empties bg-dexopt batches only, while a boot-after-ota batch keeps its
        // packages.
        saved("install_mode", "no_precompile")
        assertEquals(emptyList<String>(), packages("bg-dexopt"))
        assertEquals(listOf("com.example.notes"), packages("boot-after-ota"))
    }

    @Test
    fun registrationHooksRunTheirAction() {
        // With the boost on, the original actions still happen: commit sets commitRequested and
        // commitPackagesLocked records the package.
        saved("idle_registration_boost", true)
        server.startModule()
        val session = session(5, "com.example.notes")
        server.call(session, SESSION, "commit", null, false)
        assertEquals(true, session.field("commitRequested"))
        val helper = server.new("com.android.server.pm.InstallPackageHelper", server.new(PMS))
        val request = server.new("com.android.server.pm.InstallRequest", "com.example.notes", 5, null)
        server.call(helper, HELPER, "commitPackagesLocked", listOf(request), intArrayOf(0))
        assertEquals(listOf("com.example.notes"), helper.field("registered"))
    }

    @Test
    fun thermalStandbyIsSkippedWhenOn() {
        server.startModule()
        fun delay(status: Int) = server.call(null, "com.samsung.android.server.pm.install.ThermalInstallThrottlingUtils", "getInstallDelayByThermal", status)
        // Stock status 1 waits 3000 ms. With the option saved, both statuses give 0.
        assertEquals(3000L, delay(1))
        saved("skip_thermal_install_standby", true)
        assertEquals(0L, delay(1))
        assertEquals(0L, delay(0))
    }

    @Test
    fun pendingSettingsWriteIsFlushedOnceInsideACommit() {
        saved("coalesce_install_settings_writes", true)
        server.startModule()
        val pms = server.new(PMS)
        val handler = pms.field("mHandler") as android.os.Handler
        val helper = server.new("com.android.server.pm.InstallPackageHelper", pms)
        // With message 13 queued, the commit writes settings inline exactly once and removes the
        // queued message.
        handler.sendEmptyMessageDelayed(13, 10_000)
        synchronized(pms.field("mLock")!!) { server.call(helper, HELPER, "commitPackagesLocked", emptyList<Any>(), intArrayOf(0)) }
        assertEquals(1, pms.javaClass.getField("settingsWrites").get(pms))
        assertFalse(handler.hasMessages(13))
        assertTrue(logged("INSTALL_SETTINGS_WRITE_COALESCED"))
        // Without a pending write the commit schedules one as usual.
        synchronized(pms.field("mLock")!!) { server.call(helper, HELPER, "commitPackagesLocked", emptyList<Any>(), intArrayOf(0)) }
        // The count stays 1, so this commit wrote nothing inline and only queued message 13 again.
        assertEquals(1, pms.javaClass.getField("settingsWrites").get(pms))
        assertTrue(handler.hasMessages(13))
        assertTrue(Looper.getMainLooper().isCurrentThread)
    }

    @Test
    fun packageListReusesGidsInsideAWrite() {
        val access = server.new("com.android.server.permission.access.AccessCheckingService")
        access.javaClass.getMethod("grant", Int::class.java, IntArray::class.java).invoke(access, 10001, intArrayOf(3003))
        val permissions = server.new("com.android.server.permission.access.permission.PermissionService", access)
        val internal = server.new(
            "com.android.server.pm.permission.PermissionManagerService\$PermissionManagerServiceInternalImpl",
            server.new("com.android.server.pm.permission.PermissionManagerService", permissions),
        )
        // Two package-list entries share uid 10001, which was granted gid 3003.
        val settings = server.new("com.android.server.pm.Settings", internal, intArrayOf(10001, 10001))
        server.startModule()
        fun write(): Any? {
            server.call(settings, "com.android.server.pm.Settings", "writePackageListLPrInternal", 0)
            return permissions.javaClass.getField("gidLookups").get(permissions)
        }
        // Without the option, each entry looks up its gids, giving 2 lookups.
        assertEquals(2, write())
        assertFalse(logged("PACKAGE_LIST_GIDS_REUSED"))
        saved("coalesce_install_settings_writes", true)
        // With the option, the next write adds one lookup for both entries (3 in total), and the
        // reused gids still print as [3003].
        assertEquals(3, write())
        assertEquals(listOf("10001 [3003]", "10001 [3003]"), settings.field("packageList"))
        assertTrue(logged("PACKAGE_LIST_GIDS_REUSED hits=1 prior=0"))
    }

    @Test
    fun cpuLimitsAreRestoredOnALaterBootOnly() {
        // The before values are empty, and only BATCH is applied, as 1 thread on cpu set 0.
        val before = CpuWorkload.entries.associateWith { CpuLimit("", "") }
        val applied = before + (CpuWorkload.BATCH to CpuLimit("1", "0"))
        CpuRouting.publish(remote, CpuRoute(bootId, before, applied))
        // The route carries this boot's id, so nothing is restored and the property stays empty.
        server.startModule()
        assertEquals("", SystemProperties.get("dalvik.vm.dex2oat-threads"))
        // With a different boot id, a fresh start sets BATCH's dex2oat thread and cpu-set
        // properties.
        CpuRouting.publish(remote, CpuRoute("00000000-0000-4000-8000-000000000000", before, applied))
        SystemServer().startModule()
        assertEquals("1", SystemProperties.get("dalvik.vm.dex2oat-threads"))
        assertEquals("0", SystemProperties.get("dalvik.vm.dex2oat-cpu-set"))
        assertTrue(logged("INSTALL_OPTIMIZATION_CPU_RESTORED"))
    }

    @Test
    fun hotReloadWaitsForDeferredWorkThenReplacesHooks() {
        saved("install_mode", "compile_after")
        val old = server.startModule()
        val target = server.method("com.android.server.pm.DexOptHelper", "getDexoptParamsByInstallRequest")
        // Leaves a compile_after install for session 21 pending.
        server.installParams("com.example.notes", sessionId = 21)
        val next = HookEntry()
        // Hot reload is refused while that session's deferred work is open.
        assertFalse(XposedFramework.hotReload(old, next))
        // Finishing the session releases it, even with failure code -1.
        finished(session(21, "com.example.notes"), -1)
        assertTrue(XposedFramework.hotReload(old, next))
        // One interceptor remains on the target, so the old hooks were replaced rather than added
        // to.
        assertEquals(1, XposedFramework.interceptors(target))
        assertTrue(next.hookHandles.isNotEmpty())
        assertTrue(logged("ONEUI_MODS_HOT_RELOAD"))
    }

    private companion object {
        const val SESSION = "com.android.server.pm.PackageInstallerSession"
        const val HELPER = "com.android.server.pm.InstallPackageHelper"
        const val PMS = "com.android.server.pm.PackageManagerService"
    }
}
