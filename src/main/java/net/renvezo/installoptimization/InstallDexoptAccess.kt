/*
 * Holds reflective handles to the install request and dexopt parameter classes and uses them to
 * rewrite the parameters chosen for an install. adjust takes the stock parameters, picks a
 * compiler filter from the install mode and an optional CPU priority class, and rebuilds them
 * through toBuilder and build only when something changes. A skip filter is applied only when the
 * session can be handed to DeferredDexopt. restoreCpuAfterBoot reapplies a persisted CPU route
 * through system property get and set, throttled by uptime. resolve fails fast on required members
 * and tolerates missing optional ones.
 */
package net.renvezo.installoptimization

import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class InstallDexoptAccess private constructor(
    val target: Method,
    private val installArgs: Field,
    private val packageName: Field?,
    private val explicitFilter: Field,
    private val sessionId: Field?,
    private val reason: Method,
    private val compilerFilter: Method,
    private val priority: Method,
    private val setPriority: Method,
    private val systemProperty: Method?,
    private val setSystemProperty: Method?,
    private val toBuilder: Method,
    private val setCompilerFilter: Method,
    private val build: Method
) {

    /**
     * Uptime in ms before which restoreCpuAfterBoot returns at once; Long.MAX_VALUE stops further
     * attempts.
     */
    @Volatile
    private var nextBootRestore = 0L
    /**
     * Each flag limits its message to one log per instance.
     */
    private val appliedLogged = AtomicBoolean()
    private val failureLogged = AtomicBoolean()

    fun restoreCpuAfterBoot(settings: SharedPreferences) {
        val now = SystemClock.elapsedRealtime()
        if (now < nextBootRestore) return
        // Checked again under the lock, so concurrent callers don't both attempt the restore.
        synchronized(this) {
            if (now < nextBootRestore) return
            // Within the first 15 minutes of uptime, retry at most every 5 seconds; afterwards try only once.
            nextBootRestore = if (now < TimeUnit.MINUTES.toMillis(15)) now + 5_000 else Long.MAX_VALUE
            // The timer is set before these early returns, so missing property methods also wait.
            // For example, a call at 60000 ms uptime blocks retries until 65000 ms, and a call at
            // 20 minutes sets Long.MAX_VALUE.
            val get = systemProperty ?: return
            val set = setSystemProperty ?: return
            runCatching {
                // A missing persisted route returns from the method and leaves the throttle timer
                // set, so later calls can retry within the window.
                val route = CpuRouting.persistedRoute(settings) ?: return
                val restored = route.restore(
                    File("/proc/sys/kernel/random/boot_id").readText().trim(),
                    CpuProfiles.cpuIds(File("/sys/devices/system/cpu/online").readText().trim()),
                    { property -> get.invoke(null, property) as String },
                    { property, value -> set.invoke(null, property, value) },
                )
                // Any restore that completes ends further attempts, whether or not it changed
                // anything; an exception keeps the timer.
                nextBootRestore = Long.MAX_VALUE
                if (restored) Log.i(TAG, "INSTALL_OPTIMIZATION_CPU_RESTORED")
            }.onFailure {
                Log.w(TAG, "Could not restore compilation CPU limits", it)
            }
        }
    }

    fun installPriority(settings: SharedPreferences): Int? {
        val get = systemProperty ?: return null
        return runCatching {
            // Returns null when property access is missing or the lookup throws.
            CpuRouting.installPriority(settings) { get.invoke(null, it) as? String }
        }.getOrNull()
    }

    fun adjust(
        request: Any?,
        stock: Any?,
        mode: InstallMode,
        cpuPriority: Int?,
        deferred: DeferredDexopt?
    ): Any? {
        // A missing request or missing stock parameters return stock unchanged, and a null install
        // args value below does the same.
        if (request == null || stock == null) return stock
        return runCatching {
            val installArgs = installArgs.get(request) ?: return stock
            val installReason = reason.invoke(stock) as String
            val stockFilter = compilerFilter.invoke(stock) as String
            // This module's own package is never skipped.
            val desiredFilter = if (
                mode == InstallMode.COMPILE_AFTER &&
                packageName?.get(request) == InstallDexoptAccess::class.java.name.substringBeforeLast('.')
            ) {
                null
            } else {
                // mode.filter gets the explicit filter from the install args, the reason and the
                // stock filter; a null result keeps the stock filter.
                mode.filter(explicitFilter.get(installArgs) as String?, installReason, stockFilter)
            }
            val skip = mode == InstallMode.COMPILE_AFTER && desiredFilter == "skip"
            // The session id is read only for a skip, and only if its field resolved.
            val id = if (skip) sessionId?.getInt(request) else null
            // Deferring needs a DeferredDexopt and a positive session id; for example, an id of 0
            // or an unresolved field drops the skip and keeps the stock filter.
            val canDefer = skip && deferred != null && id != null && id > 0
            val appliedFilter = if (desiredFilter != null && (!skip || canDefer)) desiredFilter else null
            // Priority changes only for reasons "install" or "install-…", never when the effective
            // filter is skip, and only when it differs from the stock priority class.
            val appliedPriority =
                if ((installReason == "install" || installReason.startsWith("install-")) &&
                    cpuPriority != null &&
                    (appliedFilter ?: stockFilter) != "skip" &&
                    priority.invoke(stock) != cpuPriority
                ) cpuPriority
                else null
            // When nothing differs, no rebuild happens and the stock object itself is returned; a
            // null from build falls back to stock.
            val params = if (appliedFilter != null && appliedFilter != stockFilter || appliedPriority != null) {
                toBuilder.invoke(stock).also {
                    if (appliedFilter != null) setCompilerFilter.invoke(it, appliedFilter)
                    if (appliedPriority != null) setPriority.invoke(it, appliedPriority)
                }.let(build::invoke) ?: return stock
            } else {
                stock
            }

            // A skipped dexopt is only applied once the session is queued for deferred compilation.
            if (skip && appliedFilter != null) {
                // For example, in COMPILE_AFTER mode with a skip filter and id 42, the parameters
                // are rebuilt with skip but returned only if remember(42) is true.
                if (id == null || deferred?.remember(id) != true) return stock
            }

            // Only the first applied change is logged.
            if ((params !== stock || skip && appliedFilter != null) && appliedLogged.compareAndSet(false, true)) {
                Log.i(
                    TAG,
                    "INSTALL_OPTIMIZATION_DEXOPT filter=${appliedFilter ?: stockFilter} priority=$appliedPriority"
                )
            }
            params
        }.getOrElse {
            // Any reflective or cast failure returns the stock parameters, and only the first
            // failure is logged.
            if (failureLogged.compareAndSet(false, true)) {
                Log.w(TAG, "Could not adjust install dexopt parameters", it)
            }
            stock
        }
    }

    companion object {
        fun resolve(loader: ClassLoader): InstallDexoptAccess {
            val request = loader.loadClass("com.android.server.pm.InstallRequest")
            val target = loader.loadClass("com.android.server.pm.DexOptHelper")
                .getDeclaredMethod("getDexoptParamsByInstallRequest", request)
            val params = target.returnType
            // Each check throws IllegalStateException on a layout mismatch, which register
            // catches.
            check(params.name == "com.android.server.art.model.DexoptParams")
            val installArgs = request.getDeclaredField("mInstallArgs").apply { isAccessible = true }
            check(installArgs.type.name == "com.android.server.pm.InstallArgs")
            val explicitFilter = installArgs.type.getDeclaredField("mDexoptCompilerFilter").apply {
                isAccessible = true
            }
            check(explicitFilter.type == String::class.java)
            // Optional field: if it is missing or has the wrong type the value is null, which
            // turns off the own-package exception in adjust; the same applies to mSessionId and
            // deferral.
            val packageName = runCatching {
                request.getDeclaredField("mName").apply { isAccessible = true }.takeIf {
                    it.type == String::class.java
                }
            }.getOrNull()
            val sessionId = runCatching {
                request.getDeclaredField("mSessionId").apply { isAccessible = true }.takeIf {
                    it.type == Int::class.javaPrimitiveType
                }
            }.getOrNull()
            val reason = params.getMethod("getReason")
            val compilerFilter = params.getMethod("getCompilerFilter")
            check(reason.returnType == String::class.java)
            check(compilerFilter.returnType == String::class.java)
            val toBuilder = params.getMethod("toBuilder")
            val builder = toBuilder.returnType
            val setCompilerFilter = builder.getMethod("setCompilerFilter", String::class.java)
            val priority = params.getMethod("getPriorityClass")
            val setPriority = builder.getMethod("setPriorityClass", Int::class.javaPrimitiveType)
            val build = builder.getMethod("build")
            // SystemProperties get and set are optional; without get, CPU restore and priority
            // lookup do nothing.
            val systemProperties = runCatching {
                loader.loadClass("android.os.SystemProperties").getMethod("get", String::class.java)
            }.getOrNull()
            val setSystemProperty = runCatching {
                systemProperties?.declaringClass?.getMethod("set", String::class.java, String::class.java)
            }.getOrNull()
            check(priority.returnType == Int::class.javaPrimitiveType)
            check(setCompilerFilter.returnType == builder)
            check(setPriority.returnType == builder)
            check(build.returnType == params)
            return InstallDexoptAccess(
                target,
                installArgs,
                packageName,
                explicitFilter,
                sessionId,
                reason,
                compilerFilter,
                priority,
                setPriority,
                systemProperties,
                setSystemProperty,
                toBuilder,
                setCompilerFilter,
                build
            )
        }
    }
}
