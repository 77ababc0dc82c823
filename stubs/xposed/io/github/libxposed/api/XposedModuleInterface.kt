// Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves.
// Only the members this project calls.
package io.github.libxposed.api

interface XposedModuleInterface {
    interface SystemServerStartingParam {
        val classLoader: ClassLoader
    }

    interface HotReloadingParam {
        fun setSavedInstanceState(state: Any?)
    }

    interface HotReloadedParam {
        val isSystemServer: Boolean
        val savedInstanceState: Any?
        val oldHookHandles: List<XposedInterface.HookHandle>
    }

    fun onSystemServerStarting(param: SystemServerStartingParam) {}

    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) {}
}
