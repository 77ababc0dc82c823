/*
 * Finds, by reflection on the package manager's server classes, a commit method, two
 * settings-write methods and the service's lock and handler fields, checks their shapes, and
 * bundles them into one immutable object that only resolve can build. After that,
 * hasPendingWriteOnCommitThread tells whether the calling thread holds the service lock, is the
 * service handler's looper thread and already has a settings-write message queued.
 */
package net.renvezo.installoptimization

import android.os.Handler
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal class InstallSettingsWrite private constructor(
    val commit: Method,
    val write: Method,
    val flush: Method,
    private val lock: Field,
    private val handler: Field,
    private val writeMessage: Int,
) {
    /**
     * Each condition returns false on its own: a null lock, a lock this thread does not hold, a
     * handler field that is null or not a Handler, or a call from any other thread. Example: a
     * caller holding the lock on the handler thread, with a queued writeMessage, gets true.
     */
    fun hasPendingWriteOnCommitThread(service: Any): Boolean {
        val monitor = lock.get(service) ?: return false
        if (!Thread.holdsLock(monitor)) return false
        val settingsHandler = handler.get(service) as? Handler ?: return false
        return settingsHandler.looper.thread === Thread.currentThread() &&
            settingsHandler.hasMessages(writeMessage)
    }

    companion object {
        const val KEY = "coalesce_install_settings_writes"

        // Message id used when the service class has no WRITE_SETTINGS field
        private const val INSTALL_SETTINGS_WRITE_MESSAGE = 13

        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchFieldException::class,
            NoSuchMethodException::class,
        )
        /**
         * A missing class, method or field throws the declared reflection exception, and every
         * failed check throws IllegalStateException, so the caller gets either a fully checked
         * instance or an exception.
         */
        fun resolve(loader: ClassLoader): InstallSettingsWrite {
            val installHelper = loader.loadClass("com.android.server.pm.InstallPackageHelper")
            val service = loader.loadClass("com.android.server.pm.PackageManagerService")

            val commit = installHelper.getDeclaredMethod(
                "commitPackagesLocked",
                List::class.java,
                IntArray::class.java,
            )
            val write = service.getDeclaredMethod(
                "writeSettingsLPrTEMP",
                Boolean::class.javaPrimitiveType,
            )
            val flush = service.getDeclaredMethod(
                "writeSettings",
                Boolean::class.javaPrimitiveType,
            ).also { it.isAccessible = true }
            val lock = service.getDeclaredField("mLock").also { it.isAccessible = true }
            val handler = service.getDeclaredField("mHandler").also { it.isAccessible = true }
            listOf(commit, write, flush).forEach { method ->
                check(method.returnType == Void.TYPE && !Modifier.isStatic(method.modifiers))
            }
            check(!Modifier.isStatic(lock.modifiers) && !lock.type.isPrimitive)
            check(!Modifier.isStatic(handler.modifiers) && Handler::class.java.isAssignableFrom(handler.type))

            // Prefers the service's own static int WRITE_SETTINGS; when that field is absent, the
            // fixed id is used only if InstallerFramework supports SETTINGS_WRITE for this
            // services.jar, otherwise resolution fails.
            val writeMessage = try {
                service.getDeclaredField("WRITE_SETTINGS")
            } catch (e: NoSuchFieldException) {
                null
            }?.let { field ->
                check(Modifier.isStatic(field.modifiers) && field.type == Integer.TYPE)
                field.isAccessible = true
                field.getInt(null)
            } ?: run {
                check(InstallerFramework.supports(InstallerFramework.Feature.SETTINGS_WRITE))
                INSTALL_SETTINGS_WRITE_MESSAGE
            }
            check(writeMessage > 0)
            return InstallSettingsWrite(commit, write, flush, lock, handler, writeMessage)
        }
    }
}
