/*
 * Finds ART's batch dexopt params method and its Builder by reflection, so a result can be rebuilt
 * with an empty package list. resolve throws if a class, a method or a return type does not match,
 * and withoutPackages copies the original's dexopt params into a new builder.
 */
package net.renvezo.installoptimization

import android.os.CancellationSignal
import java.lang.reflect.Constructor
import java.lang.reflect.Method

class BackgroundDexoptAccess private constructor(
    val target: Method,
    private val getDexoptParams: Method,
    private val constructor: Constructor<*>,
    private val build: Method,
) {
    fun withoutPackages(original: Any): Any =
        build.invoke(constructor.newInstance(emptyList<String>(), getDexoptParams.invoke(original))) ?: original

    companion object {
        fun resolve(loader: ClassLoader): BackgroundDexoptAccess {
            val target = loader.loadClass("com.android.server.art.ArtManagerLocal").getMethod(
                "getBatchDexoptParams",
                loader.loadClass("com.android.server.pm.PackageManagerLocal\$FilteredSnapshot"),
                String::class.java,
                CancellationSignal::class.java,
            )
            check(target.returnType.name == "com.android.server.art.model.BatchDexoptParams")
            val getDexoptParams = target.returnType.getMethod("getDexoptParams")
            val builderClass = loader.loadClass("com.android.server.art.model.BatchDexoptParams\$Builder")
            val constructor = builderClass.getConstructor(List::class.java, getDexoptParams.returnType)
            val build = builderClass.getMethod("build")
            // The rebuilt object must have target's return type, so it can stand in for the
            // original result.
            check(build.returnType == target.returnType)
            return BackgroundDexoptAccess(target, getDexoptParams, constructor, build)
        }
    }
}
