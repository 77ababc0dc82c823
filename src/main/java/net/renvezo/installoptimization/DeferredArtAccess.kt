/*
 * Resolves, once and by reflection against the given class loader, the installer session internals
 * and the ART manager entry points. It then uses them to read session state and to run a
 * background "speed" dexopt of a package's primary dex. resolve must run first. It throws when a
 * required member is missing or has an unexpected type. Optional members, namely the base file,
 * the explicit filter, the cancellable overload and both helpers, fall back to null. Instances
 * hold only the resolved members and one prebuilt params object, so every predicate takes the
 * session object on each call.
 */
package net.renvezo.installoptimization

import android.os.Bundle
import android.os.CancellationSignal
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only resolve builds instances, so every required member has already passed its type check; each
 * nullable field marks a member the platform may lack.
 */
class DeferredArtAccess private constructor(
    val finish: Method,
    val validated: Method,
    private val id: Field,
    private val getPackageName: Method,
    private val isApex: Method,
    private val isStaged: Method,
    private val committed: Field,
    private val sessionParams: Field,
    private val resolvedBaseFile: Field?,
    private val explicitFilter: Field?,
    private val getManager: Method,
    private val pmClass: Class<*>,
    private val artClass: Class<*>,
    private val snapshot: Method,
    private val dexoptPackage: Method,
    private val finalStatus: Method,
    private val successfulDexoptStatuses: Set<Int>,
    private val cancelledDexoptStatus: Int?,
    private val params: Any,
    private val code: PackageCodeAccess?,
    private val device: DeferredDeviceState?,
) {

    fun sessionId(session: Any): Int = id.getInt(session)
    fun packageName(session: Any): String = getPackageName.invoke(session) as String

    /**
     * True for this app's own package, or when the resolved base file matches HotReloadModule; a
     * missing field or a non-File value gives false instead of throwing.
     */
    fun usesHotReload(session: Any): Boolean =
        packageName(session) == BuildConfig.APPLICATION_ID ||
                (resolvedBaseFile?.get(session) as? File)?.let { HotReloadModule.matches(it) } == true

    fun isCommitted(session: Any): Boolean = (committed.get(session) as AtomicBoolean).get()
    fun isOrdinarySession(session: Any): Boolean =
        isApex.invoke(session) == false && isStaged.invoke(session) == false

    /**
     * A candidate is a committed, non-APEX, non-staged session for another package whose params
     * set no explicit compiler filter; any reflection failure counts as false.
     */
    fun isDeferredCandidate(session: Any): Boolean {
        // Without the dexoptCompilerFilter field the filter cannot be checked, so no session is
        // ever a candidate.
        val filter = explicitFilter ?: return false
        return runCatching {
            isCommitted(session) && isOrdinarySession(session) &&
                    packageName(session) != BuildConfig.APPLICATION_ID &&
                    filter.get(sessionParams.get(session)) == null
        }.getOrDefault(false)
    }

    /**
     * Parallel work needs the cancellable overload, so that a running compile can be stopped, and
     * a device state that exists and approves; a null device gives false.
     */
    fun permitsParallel(): Boolean = cancelledDexoptStatus != null && device?.permitsParallel() == true

    /**
     * Returns one of the three results or throws: checkNotNull and check raise
     * IllegalStateException, and exceptions from the invoked platform methods arrive wrapped in
     * InvocationTargetException.
     */
    fun compile(packageName: String, signal: CancellationSignal): DeferredArtResult {
        // An already-cancelled signal returns before any manager or snapshot is obtained.
        if (signal.isCanceled) return DeferredArtResult.CANCELLED
        val manager = checkNotNull(getManager.invoke(null, pmClass))
        // Because use is inline, the early NO_CODE return leaves compile directly, yet the
        // snapshot is still closed on that path and on every other.
        return (snapshot.invoke(manager) as AutoCloseable).use { snapshot ->
            if (code?.isResourceOnly(snapshot, packageName) == true)
                return DeferredArtResult.NO_CODE
            val art = checkNotNull(getManager.invoke(null, artClass))
            // The cancellable overload is only resolved when the platform exposes DEXOPT_CANCELLED.
            val result = checkNotNull(if (cancelledDexoptStatus == null) {
                dexoptPackage.invoke(art, snapshot, packageName, params)
            } else {
                dexoptPackage.invoke(art, snapshot, packageName, params, signal)
            })
            val status = finalStatus.invoke(result) as Int
            // A cancelled status maps to CANCELLED only if the signal was also cancelled;
            // otherwise the status must pass the success check below.
            if (cancelledDexoptStatus != null && status == cancelledDexoptStatus && signal.isCanceled) {
                DeferredArtResult.CANCELLED
            } else {
                // For example, a status that is neither skipped nor performed throws with the
                // message "ART status" followed by that number.
                check(status in successfulDexoptStatuses) { "ART status $status" }
                DeferredArtResult.DONE
            }
        }
    }

    companion object {
        /**
         * with(loader) sends every bare loadClass call below to the given loader.
         */
        fun resolve(loader: ClassLoader) = with(loader) {
            val session = loadClass(
                "com.android.server.pm.PackageInstallerSession"
            )
            // Private fields are made accessible and type-checked here, so later getInt and casts
            // cannot fail on type.
            val id = session.getDeclaredField("sessionId")
                .apply { isAccessible = true }
            check(id.type == Int::class.javaPrimitiveType)
            val finish = session.getDeclaredMethod(
                "dispatchSessionFinished", Int::class.javaPrimitiveType,
                String::class.java, Bundle::class.java
            )
            check(finish.returnType == Void.TYPE)
            val validated = session.getDeclaredMethod("streamValidateAndCommit")
            check(validated.returnType == Boolean::class.javaPrimitiveType)
            val getPackageName = session.getMethod("getPackageName")
            check(getPackageName.returnType == String::class.java)
            val isApex = session.getMethod("isApexSession")
            val isStaged = session.getMethod("isStaged")
            val committed = session.getDeclaredField("mCommitted")
                .apply { isAccessible = true }
            check(committed.type == AtomicBoolean::class.java)
            val sessionParams = session.getDeclaredField("params")
                .apply { isAccessible = true }
            // A missing field or a non-File type becomes null, which disables the base-file branch
            // of usesHotReload.
            val resolvedBaseFile = runCatching {
                session.getDeclaredField("mResolvedBaseFile")
                    .apply { isAccessible = true }
                    .takeIf { it.type == File::class.java }
            }.getOrNull()
            // The field is looked up on the declared type of the session's params field, not on
            // the session class.
            val explicitFilter = runCatching {
                sessionParams.type.getDeclaredField("dexoptCompilerFilter")
                    .apply { isAccessible = true }
                    .takeIf { it.type == String::class.java }
            }.getOrNull()
            val getManager = loadClass(
                "com.android.server.LocalManagerRegistry"
            ).getMethod("getManager", Class::class.java)
            val pmClass = loadClass(
                "com.android.server.pm.PackageManagerLocal"
            )
            val snapshot = pmClass.getMethod("withFilteredSnapshot")
            check(AutoCloseable::class.java.isAssignableFrom(snapshot.returnType))
            val artLocal = loadClass(
                "com.android.server.art.ArtManagerLocal"
            )
            val dexoptParams = loadClass(
                "com.android.server.art.model.DexoptParams"
            )
            val dexoptParamsBuilder = loadClass(
                "com.android.server.art.model.DexoptParams\$Builder"
            )
            // The required three-argument overload; its return type is the result class whose
            // constants and getFinalStatus are read below.
            val contract = artLocal.getMethod(
                "dexoptPackage", snapshot.returnType, String::class.java,
                dexoptParams,
            )
            val status = contract.returnType
            // The four-argument overload and the DEXOPT_CANCELLED constant succeed or fail
            // together; if either is missing, both become null and compile falls back to the
            // three-argument contract.
            val cancellableContract = runCatching {
                artLocal.getMethod(
                    "dexoptPackage", snapshot.returnType, String::class.java,
                    dexoptParams, CancellationSignal::class.java,
                ) to status.getField("DEXOPT_CANCELLED").getInt(null)
            }.getOrNull()
            val finalStatus = status.getMethod("getFinalStatus")
            // Both skipped and performed count as success for compile.
            val finalStatuses = setOf(
                status.getField("DEXOPT_SKIPPED").getInt(null),
                status.getField("DEXOPT_PERFORMED").getInt(null),
            )
            val artFlags = loadClass(
                "com.android.server.art.model.ArtFlags"
            )
            val primaryDexFlag = artFlags.getField("FLAG_FOR_PRIMARY_DEX")
                .getInt(null)
            val priority = artFlags
                .getField("PRIORITY_BACKGROUND").getInt(null)
            // One params object is built here, with reason "install", the primary-dex flag, the
            // speed filter and background priority, and reused by every compile.
            val builder = dexoptParamsBuilder
                .getConstructor(String::class.java, Int::class.javaPrimitiveType)
                .newInstance("install", primaryDexFlag)
            dexoptParamsBuilder.getMethod("setCompilerFilter", String::class.java)
                .invoke(builder, "speed")
            dexoptParamsBuilder.getMethod(
                "setPriorityClass", Int::class.javaPrimitiveType,
            ).invoke(builder, priority)
            val params = checkNotNull(dexoptParamsBuilder.getMethod("build")
                .invoke(builder))
            val dexoptPackage = cancellableContract?.first ?: contract
            val cancelledDexoptStatus = cancellableContract?.second
            DeferredArtAccess(
                finish, validated, id, getPackageName, isApex, isStaged,
                committed, sessionParams, resolvedBaseFile,
                explicitFilter,
                getManager, pmClass, artLocal, snapshot, dexoptPackage,
                finalStatus, finalStatuses, cancelledDexoptStatus, params,
                runCatching { PackageCodeAccess(snapshot.returnType, loader) }.getOrNull(),
                runCatching { DeferredDeviceState(loader) }.getOrNull(),
            )
        }
    }
}
