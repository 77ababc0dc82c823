package net.renvezo.installoptimization

import com.android.server.LocalManagerRegistry
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import java.io.File
import java.lang.reflect.Method
import java.net.URLClassLoader
import org.robolectric.shadows.ShadowBuild

/**
 * The stand-in system_server (stubs/system_server, compiled to target/system-server) as the
 * framework sees it: a class loader that defines the stand-in's classes itself first and hands all
 * else to Robolectric's, with the package manager's and ART's local managers registered.
 */
internal class SystemServer {
    val loader = object : URLClassLoader(arrayOf(File("target/system-server").toURI().toURL()), javaClass.classLoader) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
        }
    }
    val packages = register("com.android.server.pm.PackageManagerLocal")
    val art = register("com.android.server.art.ArtManagerLocal")

    @Suppress("UNCHECKED_CAST")
    private fun register(name: String) = new(name).also { LocalManagerRegistry.addManager(it.javaClass as Class<Any>, it) }

    fun new(name: String, vararg args: Any?): Any = loader.loadClass(name).declaredConstructors
        .single { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args)

    fun method(className: String, name: String): Method = loader.loadClass(className).declaredMethods.first { it.name == name }

    /** Calls a method of the stand-in as system_server does: through the framework's hooks. */
    fun call(receiver: Any?, className: String, name: String, vararg args: Any?): Any? =
        XposedFramework.call(method(className, name), receiver, *args)

    /** Does the framework's part: creates the module that java_init.list names and starts it here. */
    fun startModule(manufacturer: String = "samsung"): XposedModule {
        ShadowBuild.setManufacturer(manufacturer)
        val entry = javaClass.classLoader.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
        val module = Class.forName(entry).getDeclaredConstructor().newInstance() as XposedModule
        XposedFramework.start(module, loader)
        return module
    }

    /** Dexopt params for one install, through the hooked DexOptHelper. */
    fun installParams(packageName: String, sessionId: Int = 7, explicitFilter: String? = null): Any? {
        val request = new("com.android.server.pm.InstallRequest", packageName, sessionId, explicitFilter)
        return call(null, "com.android.server.pm.DexOptHelper", "getDexoptParamsByInstallRequest", request)
    }
}

internal fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
