// Stand-in for the Xposed framework's service API (io.github.libxposed:service), which no registry
// serves: the bound framework's name, the module's scope and its remote preferences.
package io.github.libxposed.service

import android.content.SharedPreferences
import io.github.libxposed.api.XposedFramework

open class XposedService(val frameworkName: String, val scope: List<String>) {
    open fun getRemotePreferences(group: String): SharedPreferences = XposedFramework.remotePreferences(group)
}
