package net.renvezo.installoptimization

import java.io.File
import java.util.zip.ZipFile

/**
 * Recognises an APK of this module: its META-INF/xposed/java_init.list names HookEntry. Any read
 * failure gives false.
 */
internal object HotReloadModule {
    fun matches(apk: File): Boolean = runCatching {
        ZipFile(apk).use { zip ->
            val entry = zip.getEntry("META-INF/xposed/java_init.list") ?: return false
            zip.getInputStream(entry).bufferedReader().useLines { lines ->
                lines.any { it.trim() == HookEntry::class.java.name }
            }
        }
    }.getOrDefault(false)
}
