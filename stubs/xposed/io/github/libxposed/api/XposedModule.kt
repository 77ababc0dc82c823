// Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves.
// The module's hooks and remote preferences are kept by XposedFramework.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    /** The handles of the hooks this module instance registered. */
    val hookHandles = mutableListOf<XposedInterface.HookHandle>()

    override fun hook(method: Method): XposedInterface.HookBuilder = XposedFramework.builder(this, method)

    fun getRemotePreferences(group: String): SharedPreferences = XposedFramework.remotePreferences(group)
}
