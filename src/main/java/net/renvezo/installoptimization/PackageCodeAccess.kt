/*
 * Tells by reflection whether a package in a package manager snapshot has no code in any split.
 * The constructor resolves the needed methods once from the snapshot class and their return types,
 * and isResourceOnly walks from package state to package to split list.
 */
package net.renvezo.installoptimization

class PackageCodeAccess(snapshotClass: Class<*>, loader: ClassLoader) {
    private val getPackageState =
        snapshotClass.getMethod("getPackageState", String::class.java)
    private val getAndroidPackage =
        getPackageState.returnType.getMethod("getAndroidPackage")
    private val getSplits = getAndroidPackage.returnType.getMethod("getSplits")
    private val hasCode =
        loader.loadClass("com.android.server.pm.pkg.AndroidPackageSplit")
            .getMethod("isHasCode")

    fun isResourceOnly(snapshot: Any, name: String): Boolean {
        return try {
            val state = getPackageState.invoke(snapshot, name) ?: return false
            val androidPackage = getAndroidPackage.invoke(state) ?: return false
            val splits = getSplits.invoke(androidPackage) as List<*>
            // An empty split list, a missing package or any thrown error all give false.
            splits.isNotEmpty() && splits.all { hasCode.invoke(it) == false }
        } catch (error: Throwable) {
            false
        }
    }
}
