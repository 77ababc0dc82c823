/*
 * Caches the group ids that the permission service computes for each uid while the package list is
 * written, and reaches the service's internal state through reflection. resolve looks up the list
 * writer, the getGidsForUid method, and the field chain from the permission manager's internal
 * implementation down to the volatile access state. It also tries to look up the optional
 * IncrementalAccess handles. A Scope serves one pass: it answers each uid from results saved in
 * this pass or in the last published pass, and otherwise calls the supplied calculation. publish
 * hands the pass's results to the next Scope, and Warmup lets an install session build the
 * permission gid definitions ahead of time on a handler.
 */
package net.renvezo.installoptimization

import android.os.Handler
import android.util.ArrayMap
import android.util.SparseArray
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Only resolve builds an instance, after checking every handle's type. incremental is null when
 * those lookups fail, which turns off reuse across passes.
 */
class PackageListGids private constructor(
    val writeList: Method,
    val getGids: Method,
    private val outer: Field,
    private val implementation: Field,
    private val accessService: Field,
    private val state: Field,
    private val incremental: IncrementalAccess?,
) {
    @Volatile private var lastSave: PreviousSave? = null
    /**
     * Keeps the receiver next to its results, so a later Scope reuses them only for the identical
     * receiver object.
     */
    private class PreviousSave(val provider: Any, val results: GidSaveResults)
    /**
     * The next generation a Scope opens then starts without previous results.
     */
    fun clearHistory() { lastSave = null }
    /**
     * Returns null when incremental handles are missing or any lookup or check fails.
     */
    fun resolveWarmup(loader: ClassLoader): Warmup? {
        incremental ?: return null
        return runCatching {
            val session = loader.loadClass(SESSION)
            val commit = session.getDeclaredMethod(STREAM_VALIDATE_COMMIT)
            val pm = session.getDeclaredField(SESSION_PACKAGE_MANAGER).apply { isAccessible = true }
            val pmClass = pm.type
            val provider = pmClass.getDeclaredField(PM_PERMISSION_PROVIDER)
                .apply { isAccessible = true }
            val handler = pmClass.getDeclaredField(PM_BACKGROUND_HANDLER)
                .apply { isAccessible = true }
            check(commit.returnType == Boolean::class.javaPrimitiveType)
            // The provider field must be able to hold the internal implementation class, so its
            // value is a valid receiver for serviceFor.
            check(provider.type.isAssignableFrom(outer.declaringClass))
            check(Handler::class.java.isAssignableFrom(handler.type))
            Warmup(commit, pm, provider, handler)
        }.getOrNull()
    }
    /**
     * Goes from the internal implementation to its enclosing permission manager, then to that
     * manager's implementation. Returns null when either link is null or the implementation is not
     * a PermissionService instance.
     */
    private fun serviceFor(receiver: Any): Any? {
        val provider = outer.get(receiver) ?: return null
        return implementation.get(provider)
            ?.takeIf { accessService.declaringClass.isInstance(it) }
    }
    /**
     * With reusePrevious false, or off the package manager thread, only the fallback memo is used.
     */
    inner class Scope(reusePrevious: Boolean = true) {
        // Incremental reuse is only used on the package manager thread.
        private val inputs = incremental
            ?.takeIf { reusePrevious && Thread.currentThread().name == "PackageManager" }
        /**
         * Holds the receiver that connect last ran for, compared by identity.
         */
        private var provider: Any? = null
        private var permissionService: Any? = null
        private var checker: Any? = null
        private var fallback: GidSnapshotMemo? = null
        /**
         * Holds the AccessState object the current view was opened from. A different object means
         * the permission state was replaced.
         */
        private var generation: Any? = null
        private var view: IncrementalAccess.View? = null
        private var results: GidSaveResults? = null
        /**
         * Counts answers served without calling calculate, from the incremental results and from
         * the fallback memo.
         */
        val hits get() = (results?.reused ?: 0) + (fallback?.hits ?: 0)
        val previousHits get() = results?.fromPreviousSave ?: 0
        /**
         * Tries the incremental results first, then the fallback memo, and calls calculate only
         * when neither has an answer.
         */
        fun get(receiver: Any, uid: Int, calculate: () -> Any?): Any? {
            // A new receiver drops all cached handles and results, so nothing from another service
            // is reused.
            if (provider !== receiver) {
                provider = receiver
                connect(receiver)
                generation = null
                view = null
                results = null
            }
            val service = permissionService
            val input = inputs
            // A negative uid skips the incremental path and goes straight to the fallback.
            if (service != null && input != null && uid >= 0) {
                val state = readState()
                if (generation !== state) {
                    generation = state
                    view = state?.let { runCatching { input.open(it, service) }.getOrNull() }
                    // Previous results are taken only from a save made for this same receiver.
                    val previous = lastSave?.takeIf { it.provider === receiver }?.results
                    results = view?.let { GidSaveResults(it.definitions, it.gids, previous) }
                }
                val current = view
                val saved = results
                if (current != null && saved != null) {
                    // A record from this generation answers without reading the per-app flags.
                    saved.getInCurrentGeneration(uid)?.let { return it }
                    // If reading the flags throws, the lookup falls through to the fallback memo.
                    // A null flags value is still used as a key.
                    val lookup = runCatching { current.flags(uid) }
                    if (lookup.isSuccess) {
                        val flags = lookup.getOrNull()
                        saved.get(uid, flags)?.let { return it }
                        return calculate().also {
                            // Only record when the permission state did not change meanwhile.
                            if (it is IntArray && readState() === state) saved.record(uid, flags, it)
                        }
                    }
                }
            }
            // With no checker there is no memo, so every uid is calculated.
            val memo = fallback ?: return calculate()
            return memo.get(uid, calculate)
        }
        /**
         * Does nothing when no receiver was seen or no incremental results exist. In that case the
         * previous lastSave stays in place.
         */
        fun publish() {
            val active = provider ?: return
            lastSave = PreviousSave(active, results?.finish() ?: return)
        }
        /**
         * Each step swallows failures, leaving nulls that turn off the incremental path and the
         * fallback.
         */
        private fun connect(receiver: Any) {
            permissionService = runCatching { serviceFor(receiver) }.getOrNull()
            checker = runCatching { permissionService?.let { accessService.get(it) } }.getOrNull()
            fallback = checker?.let { GidSnapshotMemo(::readState) }
        }
        /**
         * Returns null when there is no checker or the field read fails.
         */
        private fun readState(): Any? = runCatching { checker?.let { state.get(it) } }.getOrNull()
    }
    /**
     * Reads the permission definitions, the configured global gids, and per-app permission flags
     * from an access state.
     */
    private class IncrementalAccess private constructor(
        private val users: Method,
        private val system: Method,
        private val permissions: Method,
        private val permissionMap: Field,
        private val permissionGids: Field,
        private val perUser: Field,
        private val uidFlags: Method,
        private val array: Field,
        private val immutable: Field,
        private val systemConfig: Field,
        private val globalGids: Field,
    ) {
        companion object {
            /**
             * A uid is userId * 100000 + appId. For example, uid 1010123 gives user 10 and app id
             * 10123.
             */
            private const val PER_USER_RANGE = 100_000
            /**
             * Throws on any missing class or member or on a failed check. The outer resolve turns
             * that into a null incremental.
             */
            fun resolve(loader: ClassLoader, permission: Class<*>, accessState: Class<*>): IncrementalAccess {
                check(InstallerFramework.supports(InstallerFramework.Feature.GID_HISTORY))
                val users = accessState.getDeclaredMethod(GET_USER_STATES)
                val system = accessState.getDeclaredMethod(GET_SYSTEM_STATE)
                val permissions = system.returnType.getDeclaredMethod(GLOBAL_PERMISSIONS)
                val permissionMap = permissions.returnType.getDeclaredField(MAPPING_PERMISSIONS)
                    .apply { isAccessible = true }
                check(ArrayMap::class.java.isAssignableFrom(permissionMap.type))
                val gidPermission = loader.loadClass(PERMISSION)
                val permissionGids = gidPermission.getDeclaredField(PERMISSION_GIDS).apply { isAccessible = true }
                val perUser = gidPermission.getDeclaredField(PERMISSION_PER_USER).apply { isAccessible = true }
                check(permissionGids.type == IntArray::class.java && perUser.type == Boolean::class.javaPrimitiveType)
                val uidFlags = loader.loadClass(MUTABLE_USER_STATE)
                    .getDeclaredMethod(APP_ID_PERMISSION_FLAGS)
                // Both methods return the same mapping type, so one array field reads the user
                // states and each user's flag map.
                check(users.returnType == uidFlags.returnType)
                val array = users.returnType.getDeclaredField(MAPPING_ARRAY).apply { isAccessible = true }
                check(SparseArray::class.java.isAssignableFrom(array.type))
                val immutable = loader.loadClass(MUTABLE_REFERENCE)
                    .getDeclaredField(IMMUTABLE_VALUE).apply { isAccessible = true }
                val systemConfig = permission.getDeclaredField(PERMISSION_SYSTEM_CONFIG)
                    .apply { isAccessible = true }
                val globalGids = systemConfig.type.getDeclaredField(SYSTEM_CONFIG_GLOBAL_GIDS)
                    .apply { isAccessible = true }
                check(globalGids.type == IntArray::class.java)
                return IncrementalAccess(
                    users, system, permissions, permissionMap, permissionGids, perUser, uidFlags, array,
                    immutable, systemConfig, globalGids,
                )
            }
        }
        /**
         * Shared by lookups and the handler warmup, and tied to the permission map it was built
         * from.
         */
        private val lastDefinitions = AtomicReference<PermissionDefinitions>()
        /**
         * Keeps at most one warmup posted at a time.
         */
        private val warmupQueued = AtomicBoolean()
        /**
         * Follows state, then the system state, then the permissions, then the backing ArrayMap.
         */
        private fun permissionMapOf(state: Any) =
            permissionMap.get(permissions.invoke(system.invoke(state))) as ArrayMap<*, *>
        /**
         * Returns true only when a warmup was actually posted.
         */
        fun prepare(state: Any, handler: Handler): Boolean {
                val source = permissionMapOf(state)
                val definitions = lastDefinitions.get()
                // Skips the post when the cached definitions were built from this same map object,
                // or when a warmup is already pending.
                if (definitions?.source?.get() === source || !warmupQueued.compareAndSet(false, true)) return false
                // Builds the definitions on the handler thread ahead of the next lookup.
                val queued = handler.post {
                    try {
                        // If a lookup replaced the definitions in the meantime, the posted work is
                        // dropped.
                        if (lastDefinitions.get() !== definitions) return@post
                        val data = runCatching { buildDefinitions(source) }.getOrNull() ?: return@post
                        // compareAndSet keeps any newer definitions stored while building.
                        lastDefinitions.compareAndSet(definitions, PermissionDefinitions(WeakReference(source), data))
                    } finally {
                        // Runs on every exit, including the early returns, so a later prepare can
                        // post again.
                        warmupQueued.set(false)
                    }
                }
                // A failed post clears the flag right away.
                if (!queued) warmupQueued.set(false)
                return queued
        }
        /**
         * Reuses the definitions when the weakly held map is the identical object. A cleared
         * reference never matches, which forces a rebuild.
         */
        private fun definitionsFor(allPermissions: ArrayMap<*, *>): Map<String, PermissionGidDefinition> {
            val previous = lastDefinitions.get()
            if (previous?.source?.get() === allPermissions) return previous.data
            return buildDefinitions(allPermissions).also {
                lastDefinitions.set(PermissionDefinitions(WeakReference(allPermissions), it))
            }
        }
        /**
         * Leaves out permissions without gids and keys each remaining one by its name, together
         * with its per-user flag.
         */
        private fun buildDefinitions(allPermissions: ArrayMap<*, *>): Map<String, PermissionGidDefinition> =
            buildMap {
                repeat(allPermissions.size) { index ->
                    val permission = allPermissions.valueAt(index)
                    val gids = permissionGids.get(permission) as IntArray
                    if (gids.isNotEmpty()) {
                        this[allPermissions.keyAt(index) as String] =
                            PermissionGidDefinition(gids.toList(), perUser.getBoolean(permission))
                    }
                }
            }
        fun open(state: Any, service: Any): View {
            val allPermissions = permissionMapOf(state)
            // The global gids are copied, so the view keeps its own array.
            val configured = globalGids.get(systemConfig.get(service)) as IntArray
            return View(
                definitionsFor(allPermissions),
                configured.copyOf(),
                array.get(users.invoke(state)) as SparseArray<*>,
            )
        }
        /**
         * A snapshot of one generation's definitions, global gids and user states, with lazily
         * read per-user flag maps.
         */
        inner class View(
            val definitions: Map<String, PermissionGidDefinition>,
            val gids: IntArray,
            private val allUsers: SparseArray<*>,
        ) {
            /**
             * Also stores null for a user without state. put makes the key present, so that user
             * is looked up only once.
             */
            private val users = SparseArray<SparseArray<*>?>()
            /**
             * Splits the uid into user and app id, caches the user's flag map, and unwraps the
             * app's immutable entry.
             */
            fun flags(uid: Int): Any? {
                val userId = uid / PER_USER_RANGE
                if (users.indexOfKey(userId) < 0) users.put(
                    userId,
                    allUsers.get(userId)?.let { immutable.get(it) }?.let { uidFlags.invoke(it) }
                        ?.let { array.get(it) as SparseArray<*> },
                )
                // Returns null when the user or the app id has no entry.
                return users.get(userId)?.get(uid % PER_USER_RANGE)?.let { immutable.get(it) }
            }
        }
        /**
         * The weak reference lets an old permission map be collected while its definitions stay
         * cached.
         */
        private class PermissionDefinitions(
            val source: WeakReference<ArrayMap<*, *>>,
            val data: Map<String, PermissionGidDefinition>,
        )
    }
    /**
     * Built only by resolveWarmup. validated is the session's boolean commit method.
     */
    inner class Warmup(val validated: Method, private val pm: Field, private val provider: Field, private val handler: Field) {
        /**
         * Returns false at any missing link between the session and its access state, or when no
         * warmup is posted.
         */
        fun prepare(session: Any): Boolean {
            val access = incremental ?: return false
            val manager = pm.get(session)
            val service = serviceFor(provider.get(manager) ?: return false) ?: return false
            val accessState = state.get(accessService.get(service) ?: return false) ?: return false
            return access.prepare(accessState, handler.get(manager) as Handler)
        }
    }
    companion object {
        /**
         * Throws when any required class or member is missing or any check fails. A failure in the
         * incremental lookup only leaves incremental null.
         */
        fun resolve(loader: ClassLoader): PackageListGids {
            val settings = loader.loadClass(SETTINGS)
            val permissionManager = loader.loadClass(PERMISSION_MANAGER)
            val internalImpl = loader.loadClass(permissionManager.name + INTERNAL_IMPL_SUFFIX)
            val permission = loader.loadClass(PERMISSION_SERVICE)
            val accessChecking = loader.loadClass(ACCESS_CHECKING_SERVICE)
            val write = settings.getDeclaredMethod(WRITE_PACKAGE_LIST, Int::class.javaPrimitiveType)
            val gids = internalImpl.getDeclaredMethod(
                GET_GIDS_FOR_UID,
                Int::class.javaPrimitiveType,
            )
            val outer = internalImpl.getDeclaredField(IMPL_OUTER).apply { isAccessible = true }
            val implementation = permissionManager.getDeclaredField(PERMISSION_MANAGER_IMPL)
                .apply { isAccessible = true }
            val service = permission.getDeclaredField(PERMISSION_SERVICE_FIELD).apply { isAccessible = true }
            val state = accessChecking.getDeclaredField(ACCESS_CHECKER_STATE).apply { isAccessible = true }
            // The writer must return void and the gids method must return an int array.
            check(write.returnType == Void.TYPE && gids.returnType == IntArray::class.java)
            check(
                outer.type == permissionManager && service.type == accessChecking &&
                    Modifier.isVolatile(state.modifiers),
            )
            // The state's type must be AccessState, because IncrementalAccess.resolve reads its
            // members.
            check(state.type.name == ACCESS_STATE)
            val incremental = runCatching {
                IncrementalAccess.resolve(loader, permission, state.type)
            }.getOrNull()
            return PackageListGids(write, gids, outer, implementation, service, state, incremental)
        }
        /**
         * Member and class names looked up by reflection. Each must match the framework exactly,
         * or resolve fails.
         */
        private const val ACCESS_CHECKER_STATE = "state"
        private const val ACCESS_CHECKING_SERVICE =
            "com.android.server.permission.access.AccessCheckingService"
        private const val ACCESS_STATE =
            "com.android.server.permission.access.AccessState"
        private const val APP_ID_PERMISSION_FLAGS = "getAppIdPermissionFlags"
        private const val GET_GIDS_FOR_UID = "getGidsForUid"
        private const val GET_SYSTEM_STATE = "getSystemState"
        private const val GET_USER_STATES = "getUserStates"
        private const val GLOBAL_PERMISSIONS = "getPermissions"
        private const val IMMUTABLE_VALUE = "immutable"
        private const val IMPL_OUTER = "this\$0"
        private const val INTERNAL_IMPL_SUFFIX = "\$PermissionManagerServiceInternalImpl"
        private const val MAPPING_ARRAY = "array"
        private const val MAPPING_PERMISSIONS = "map"
        private const val MUTABLE_REFERENCE =
            "com.android.server.permission.access.immutable.MutableReference"
        private const val MUTABLE_USER_STATE = "com.android.server.permission.access.MutableUserState"
        private const val PERMISSION = "com.android.server.permission.access.permission.Permission"
        private const val PERMISSION_GIDS = "gids"
        private const val PERMISSION_MANAGER = "com.android.server.pm.permission.PermissionManagerService"
        private const val PERMISSION_MANAGER_IMPL = "mPermissionManagerServiceImpl"
        private const val PERMISSION_PER_USER = "areGidsPerUser"
        private const val PERMISSION_SERVICE =
            "com.android.server.permission.access.permission.PermissionService"
        private const val PERMISSION_SERVICE_FIELD = "service"
        private const val PERMISSION_SYSTEM_CONFIG = "systemConfig"
        private const val PM_BACKGROUND_HANDLER = "mBackgroundHandler"
        private const val PM_PERMISSION_PROVIDER = "mPermissionManager"
        private const val SESSION = "com.android.server.pm.PackageInstallerSession"
        private const val SESSION_PACKAGE_MANAGER = "mPm"
        private const val SETTINGS = "com.android.server.pm.Settings"
        private const val STREAM_VALIDATE_COMMIT = "streamValidateAndCommit"
        private const val SYSTEM_CONFIG_GLOBAL_GIDS = "mGlobalGids"
        private const val WRITE_PACKAGE_LIST = "writePackageListLPrInternal"
    }
}
