// Stand-in for the Xposed framework's own part, which loads modules into a process. It keeps the
// hooks that modules register and the remote preferences; the host's calls here (start, call,
// interceptors, hotReload, reset) are for the starts and tests only.
package io.github.libxposed.api

import android.content.SharedPreferences
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedFramework {
    private class Hook(val method: Method, val hooker: XposedInterface.Hooker) : XposedInterface.HookHandle {
        override fun unhook() {
            hooks.remove(this)
        }
    }

    private val hooks = CopyOnWriteArrayList<Hook>()
    private val stores = ConcurrentHashMap<String, RemotePreferences>()

    /** One store per group, handed out to the module and, through the service, to its app. */
    fun remotePreferences(group: String): SharedPreferences = stores.getOrPut(group, ::RemotePreferences)

    internal fun builder(module: XposedModule, method: Method) = object : XposedInterface.HookBuilder {
        override fun setId(id: String) = this

        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this

        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle =
            Hook(method, hooker).also {
                hooks += it
                module.hookHandles += it
            }
    }

    fun start(module: XposedModule, loader: ClassLoader) = module.onSystemServerStarting(
        object : XposedModuleInterface.SystemServerStartingParam {
            override val classLoader = loader
        },
    )

    /** How many interceptors [method] has. */
    fun interceptors(method: Method) = hooks.count { it.method == method }

    /** Calls [method] as the hooked process does: through each interceptor, then the original. */
    fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? =
        proceed(hooks.filter { it.method == method }, 0, method, thisObject, args.toList())

    private fun proceed(chain: List<Hook>, index: Int, method: Method, thisObject: Any?, args: List<Any?>): Any? {
        if (index == chain.size) {
            return try {
                method.isAccessible = true
                method.invoke(thisObject, *args.toTypedArray())
            } catch (error: InvocationTargetException) {
                throw error.cause ?: error
            }
        }
        var inner: Throwable? = null
        var proceeded = false
        var innerResult: Any? = null
        val link = object : XposedInterface.Chain {
            override val args = args
            override val thisObject = thisObject

            override fun proceed(): Any? = runCatching { proceed(chain, index + 1, method, thisObject, args) }
                .onFailure { inner = it }
                .getOrThrow()
                .also {
                    proceeded = true
                    innerResult = it
                }
        }
        return try {
            chain[index].hooker.intercept(link)
        } catch (error: Throwable) {
            // Protective mode: a failure of the interceptor itself is logged and the call goes on
            // as if it were not hooked; a failure of the original passes through.
            if (error === inner) throw error
            Log.w("XposedFramework", "Interceptor of $method failed", error)
            if (proceeded) innerResult else proceed(chain, index + 1, method, thisObject, args)
        }
    }

    /** Reloads [old] as [new]; false when the old module refuses. */
    fun hotReload(old: XposedModule, new: XposedModule): Boolean {
        var saved: Any? = null
        val allowed = old.onHotReloading(
            object : XposedModuleInterface.HotReloadingParam {
                override fun setSavedInstanceState(state: Any?) {
                    saved = state
                }
            },
        )
        if (!allowed) return false
        new.onHotReloaded(
            object : XposedModuleInterface.HotReloadedParam {
                override val isSystemServer = true
                override val savedInstanceState = saved
                override val oldHookHandles = old.hookHandles.toList()
            },
        )
        return true
    }

    fun reset() {
        hooks.clear()
        stores.clear()
    }
}
