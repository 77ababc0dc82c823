/*
 * Installs system-server hooks that tune package installation: dexopt parameters, compilation
 * deferred until after install, background dexopt filtering, CPU handling during registration,
 * thermal install delays, coalescing of settings writes, intent resolver copying and GID reuse.
 * Each hook reads the remote preferences on every call, so a switch takes effect without hooking
 * again. register resolves the main dexopt target first and fails as a whole if it can't, while
 * each optional group logs its own failure and reports false. Hot reload carries the host class
 * loader across, so registration can run again before the old hooks are removed.
 */
package net.renvezo.installoptimization

import android.content.IntentSender
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicBoolean

const val TAG = "InstallOptimization"

class HookEntry : XposedModule() {
    /**
     * Set only after register has installed its hooks; onHotReloading consults it to veto a
     * reload.
     */
    @Volatile
    private var deferred: DeferredDexopt? = null

    /**
     * Host class loader from system server start or from a hot reload; null means there is nothing
     * to hand over on reload.
     */
    @Volatile
    private var hostLoader: ClassLoader? = null

    /**
     * Lazily filled by settings(); it stays null after a failed fetch, so the next call retries.
     */
    @Volatile
    private var preferences: SharedPreferences? = null

    override fun onSystemServerStarting(
        param: XposedModuleInterface.SystemServerStartingParam,
    ) {
        hostLoader = param.classLoader
        register(param.classLoader)
    }

    /**
     * Refuses the reload when nothing has been loaded yet or when deferred reports it can't allow
     * it; otherwise it saves the class loader as the state that onHotReloaded receives.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean =
        hostLoader?.let { classLoader ->
            if (deferred?.allowReload() == false) return false
            param.setSavedInstanceState(classLoader)
            true
        } ?: false

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        if (!param.isSystemServer) return
        // Anything other than a ClassLoader in the saved state ends the reload without
        // registering.
        val classLoader = param.savedInstanceState as? ClassLoader ?: return
        hostLoader = classLoader
        // Old hooks are removed only after the new ones register, so a failed registration leaves
        // the previous hooks running.
        if (register(classLoader)) {
            param.oldHookHandles.forEach { it.unhook() }
            Log.i(
                TAG,
                "ONEUI_MODS_HOT_RELOAD package=com.example.installoptimization " +
                    "version=${BuildConfig.VERSION_CODE} pid=${Process.myPid()}"
            )
        }
    }

    private fun settings(): SharedPreferences? =
        runCatching {
            // Any exception from getRemotePreferences becomes null, and the boolean switch checks
            // then read as false.
            preferences ?: getRemotePreferences(InstallMode.GROUP).also { preferences = it }
        }.getOrNull()

    private fun register(classLoader: ClassLoader): Boolean {
        // Devices from other manufacturers get no hooks and a false result.
        if (!Build.MANUFACTURER.equals("samsung", ignoreCase = true)) return false
        return runCatching {
            // Throws if the main dexopt layout doesn't match, which fails the whole registration;
            // each register* call after it catches its own failures.
            val access = InstallDexoptAccess.resolve(classLoader)
            val deferred = registerDeferred(classLoader)
            val background = registerBackground(classLoader)
            val registration = registerRegistration(classLoader)
            val thermalStandby = registerThermalStandby(classLoader)
            // Shared by the commit scope hook and the intent copy hooks; null or unset means no
            // install commit is running on this thread.
            val committingInstallSession = ThreadLocal<Boolean?>()
            val settingsCoalescing =
                registerSettingsCoalescing(classLoader, committingInstallSession)
            // Intent copy relies on the flag that the commit hook sets, so it is registered only
            // when coalescing registered.
            val intentCopy =
                settingsCoalescing &&
                    registerIntentCopy(classLoader, committingInstallSession)
            val listGids = registerPackageListGids(classLoader)
            hook(access.target)
                .setId("install-dexopt-mode")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    val preferences = settings()
                    val mode = InstallMode.read(preferences)
                    // restoreCpuAfterBoot runs on every call but throttles itself; priority stays
                    // null when preferences are unavailable.
                    val priority =
                        preferences?.let {
                            access.restoreCpuAfterBoot(it)
                            access.installPriority(it)
                        }
                    // With stock mode and no priority override, the stock parameters are returned
                    // untouched.
                    if (mode == InstallMode.STOCK && priority == null) {
                        result
                    } else {
                        access.adjust(
                            request = chain.args[0],
                            stock = result,
                            mode = mode,
                            cpuPriority = priority,
                            deferred = deferred,
                        )
                    }
                }
            // Published only once all hooks above are installed.
            this.deferred = deferred
            // Tries the CPU restore once at registration rather than waiting for the first
            // install.
            settings()?.let(access::restoreCpuAfterBoot)
            Log.i(
                TAG,
                "INSTALL_OPTIMIZATION_HOOK_READY background=$background " +
                    "deferred=${deferred != null} registration=$registration " +
                    "thermalStandby=$thermalStandby settingsCoalescing=$settingsCoalescing " +
                    "listGids=$listGids intentCopy=$intentCopy"
            )
            true
        }.getOrElse {
            Log.w(TAG, "Unsupported install dexopt layout", it)
            false
        }
    }

    private fun registerThermalStandby(classLoader: ClassLoader): Boolean =
        runCatching {
            // Loaded and checked up front, so a missing or reshaped method fails here and not
            // inside the hook.
            val method =
                classLoader
                    .loadClass("com.samsung.android.server.pm.install.ThermalInstallThrottlingUtils")
                    .getDeclaredMethod("getInstallDelayByThermal", Int::class.javaPrimitiveType)
            check(
                Modifier.isStatic(method.modifiers) &&
                    method.returnType == Long::class.javaPrimitiveType
            )
            hook(method)
                .setId("samsung-install-thermal-standby")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    // Results that are not a Long pass through unchanged.
                    val delay = result as? Long ?: return@intercept result
                    // A positive delay with the standby switch on is replaced by 0: for example, a
                    // 30000 ms delay returns 0L, while a delay of 0 is returned as is.
                    if (delay > 0L && settings()?.getBoolean(ThermalInstallStandby.KEY, false) == true) {
                        Log.i(TAG, "THERMAL_INSTALL_STANDBY_SKIPPED delayMs=$result")
                        0L
                    } else {
                        result
                    }
                }
            true
        }.getOrElse {
            Log.w(TAG, "Samsung thermal install standby hook unavailable", it)
            false
        }

    private fun registerPackageListGids(classLoader: ClassLoader): Boolean =
        runCatching {
            val access = PackageListGids.resolve(classLoader)
            // Per-thread current scope; getGids reuses results only while a writeList call on the
            // same thread has set one.
            val scopes = ThreadLocal<PackageListGids.Scope?>()
            // The warmup hook is optional, and the rest of the group registers without it.
            access.resolveWarmup(classLoader)?.let { warmup ->
                hook(warmup.validated)
                    .setId("prepare-package-list-gid-definitions")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val validated = chain.proceed()
                        val settingsInstance = chain.thisObject
                        // Preparation runs only after validation returned true and with the
                        // settings write switch on; its failures are swallowed, so validation's
                        // result is unaffected.
                        if (validated == true && settingsInstance != null &&
                            settings()?.getBoolean(InstallSettingsWrite.KEY, false) == true
                        ) {
                            runCatching { warmup.prepare(settingsInstance) }
                        }
                        validated
                    }
            }
            hook(access.writeList)
                .setId("package-list-gid-scope")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (settings()?.getBoolean(InstallSettingsWrite.KEY, false) != true) {
                        // History is cleared on every call made while the switch is off.
                        access.clearHistory()
                        return@intercept chain.proceed()
                    }
                    // The outer scope is saved and restored, so nested writeList calls on one
                    // thread each get their own scope.
                    val previous = scopes.get()
                    val scope = access.Scope()
                    scopes.set(scope)
                    try {
                        // publish runs only when the write returns normally; an exception skips
                        // it.
                        chain.proceed().also { scope.publish() }
                    } finally {
                        if (previous == null) scopes.remove() else scopes.set(previous)
                        if (scope.hits > 0) {
                            Log.d(
                                TAG,
                                "PACKAGE_LIST_GIDS_REUSED hits=${scope.hits} prior=${scope.previousHits}",
                            )
                        }
                    }
                }
            hook(access.getGids)
                .setId("reuse-package-list-gids")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val scope = scopes.get() ?: return@intercept chain.proceed()
                    val settingsInstance = chain.thisObject ?: return@intercept chain.proceed()
                    val userId = chain.args[0] as? Int ?: return@intercept chain.proceed()
                    // The scope handles this settings instance and user id, with the original call
                    // as its fallback.
                    scope.get(settingsInstance, userId) { chain.proceed() }
                }
            true
        }.getOrElse {
            Log.w(TAG, "Package list GID reuse unavailable", it)
            false
        }

    private fun registerIntentCopy(
        classLoader: ClassLoader,
        committingInstallSession: ThreadLocal<Boolean?>,
    ): Boolean =
        runCatching {
            // Both hooks act only while an install commit is in progress on this thread.
            val access = IntentResolverCopy.resolve(classLoader)
            hook(access.copyFrom)
                .setId("install-intent-copy-from")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (committingInstallSession.get() == true &&
                        access.copyAll(chain.thisObject, chain.args[0])
                    ) {
                        // A true result from copyAll means the copy was done here, so the original
                        // method is skipped and null is returned.
                        null
                    } else {
                        chain.proceed()
                    }
                }
            hook(access.target)
                .setId("install-intent-copy")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (committingInstallSession.get() == true &&
                        access.copy(chain.thisObject, chain.args[0], chain.args[1])
                    ) {
                        // Same rule for the two-argument target, with copy deciding whether the
                        // original runs.
                        null
                    } else {
                        chain.proceed()
                    }
                }
            true
        }.getOrElse {
            Log.d(TAG, "Install intent resolver copy unavailable", it)
            false
        }

    private fun registerSettingsCoalescing(
        classLoader: ClassLoader,
        committingInstallSession: ThreadLocal<Boolean?>,
    ): Boolean =
        runCatching {
            val access = InstallSettingsWrite.resolve(classLoader)
            // Makes sure a reflection mismatch is logged only once across all calls.
            val mismatch = AtomicBoolean()
            hook(access.commit)
                .setId("install-settings-commit-scope")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (settings()?.getBoolean(InstallSettingsWrite.KEY, false) != true) {
                        return@intercept chain.proceed()
                    }
                    // Restoring the previous value keeps a nested commit on one thread from
                    // clearing the outer scope.
                    val previous = committingInstallSession.get()
                    committingInstallSession.set(true)
                    try {
                        chain.proceed()
                    } finally {
                        if (previous == null) committingInstallSession.remove() else committingInstallSession.set(previous)
                    }
                }
            hook(access.write)
                .setId("install-settings-coalescing")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val settingsInstance = chain.thisObject
                    // Coalesces only inside a commit scope, for a write whose first argument is
                    // false, and only when a write is already pending on the commit thread.
                    if (
                        committingInstallSession.get() == true &&
                        settingsInstance != null &&
                        chain.args[0] == false &&
                        access.hasPendingWriteOnCommitThread(settingsInstance)
                    ) {
                        // Flush the pending write now instead of scheduling another one
                        committingInstallSession.remove()
                        // The flag is removed before flushing, so writes triggered during the
                        // flush run unchanged; finally sets it back for the rest of the commit.
                        return@intercept try {
                            access.flush.invoke(settingsInstance, false)
                            Log.i(TAG, "INSTALL_SETTINGS_WRITE_COALESCED")
                            null
                        } catch (error: InvocationTargetException) {
                            // An exception thrown by the flushed write itself is rethrown
                            // unwrapped, as if the original had thrown it.
                            throw error.cause ?: error
                        } catch (error: ReflectiveOperationException) {
                            // A reflection failure falls back to the original write.
                            if (mismatch.compareAndSet(false, true)) {
                                Log.w(TAG, "Could not coalesce pending package settings write", error)
                            }
                            chain.proceed()
                        } finally {
                            committingInstallSession.set(true)
                        }
                    }
                    chain.proceed()
                }
            true
        }.getOrElse {
            Log.w(TAG, "Install settings write coalescing unavailable", it)
            false
        }

    private fun registerRegistration(classLoader: ClassLoader): Boolean =
        runCatching {
            // Both signatures and their void returns are checked before hooking; any mismatch
            // disables this group.
            val commit =
                classLoader
                    .loadClass("com.android.server.pm.PackageInstallerSession")
                    .getDeclaredMethod("commit", IntentSender::class.java, Boolean::class.javaPrimitiveType)
            val commitPackages =
                classLoader
                    .loadClass("com.android.server.pm.InstallPackageHelper")
                    .getDeclaredMethod("commitPackagesLocked", List::class.java, IntArray::class.java)
            check(commit.returnType == Void.TYPE && commitPackages.returnType == Void.TYPE)
            val boost = RegistrationBoost()
            hook(commit)
                .setId("install-registration-load")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (registrationEnabled()) boost.sample()
                    chain.proceed()
                }
            hook(commitPackages)
                .setId("install-registration-cpus")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (registrationEnabled()) {
                        // The package commit runs inside boost.duringRegistration, which receives
                        // the original call as its block.
                        boost.duringRegistration { chain.proceed() }
                    } else {
                        chain.proceed()
                    }
                }
            true
        }.getOrElse {
            Log.w(TAG, "Package registration CPU control unavailable", it)
            false
        }

    /**
     * Read on every call, so toggling the switch affects the next commit.
     */
    private fun registrationEnabled(): Boolean =
        settings()?.getBoolean(RegistrationBoost.KEY, false) == true

    private fun registerDeferred(classLoader: ClassLoader): DeferredDexopt? =
        runCatching {
            val access = DeferredArtAccess.resolve(classLoader)
            // DeferredDexopt evaluates this predicate itself, so the mode in effect at that moment
            // applies, not the mode at registration.
            val deferred = DeferredDexopt(access) {
                InstallMode.read(settings()) == InstallMode.COMPILE_AFTER
            }
            hook(access.validated)
                .setId("protect-install-from-deferred-dexopt")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val session = chain.thisObject
                    // Eligibility is read before proceed, so it reflects the session's state
                    // before validation.
                    val eligible =
                        session != null &&
                            !access.isCommitted(session) &&
                            access.isOrdinarySession(session)
                    val result = chain.proceed()
                    // Only a validation that returned true starts tracking; the hot reload check
                    // is passed as a lambda.
                    if (eligible && result == true) {
                        deferred.begin(access.sessionId(session)) { access.usesHotReload(session) }
                    }
                    result
                }
            hook(access.finish)
                .setId("compile-after-install")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    val session = chain.thisObject
                    // A first argument that is not an Int leaves the result untouched.
                    val returnCode = chain.args[0] as? Int ?: return@intercept result
                    if (session != null) {
                        // Candidate and package name are passed as lambdas, so they are read only
                        // if finish needs them; a failure is logged and the original result is
                        // still returned.
                        runCatching {
                            deferred.finish(
                                id = access.sessionId(session),
                                status = returnCode,
                                candidate = { access.isDeferredCandidate(session) },
                                packageName = { access.packageName(session) },
                            )
                        }.onFailure {
                            Log.w(TAG, "Could not process completed install session", it)
                        }
                    }
                    result
                }
            deferred
        }.getOrElse {
            Log.w(TAG, "Post-install compilation layout unsupported", it)
            null
        }

    private fun registerBackground(classLoader: ClassLoader): Boolean =
        runCatching {
            val access = BackgroundDexoptAccess.resolve(classLoader)
            hook(access.target)
                .setId("automatic-background-dexopt")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    // Filters only the "bg-dexopt" reason in no-precompile mode; other reasons and
                    // modes get the original result.
                    if (
                        result != null &&
                        chain.args[1] == "bg-dexopt" &&
                        InstallMode.read(settings()) == InstallMode.NO_PRECOMPILE
                    ) {
                        // If removing packages fails, the unfiltered result is returned.
                        runCatching { access.withoutPackages(result) }.getOrDefault(result)
                    } else {
                        result
                    }
                }
            true
        }.getOrElse {
            Log.w(TAG, "Background dexopt layout unsupported", it)
            false
        }
}
