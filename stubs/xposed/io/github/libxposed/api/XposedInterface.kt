// Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves.
// Only the members this project calls; the hooks run for real through XposedFramework.
package io.github.libxposed.api

import java.lang.reflect.Method

interface XposedInterface {
    enum class ExceptionMode { PROTECTIVE }

    interface Chain {
        val args: List<Any?>
        val thisObject: Any?
        fun proceed(): Any?
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface HookHandle {
        fun unhook()
    }

    interface HookBuilder {
        fun setId(id: String): HookBuilder
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker): HookHandle
    }

    fun hook(method: Method): HookBuilder
}
