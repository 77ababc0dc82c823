/*
 * Copies the filter set and lookup indexes of one Android framework intent resolver into another
 * by reflection, giving the destination its own value arrays. resolve loads the framework's
 * IntentResolver class, looks up its copyInto and copyFrom methods and its mFilters and six index
 * fields, and checks their shapes before building an instance; a failed check throws
 * IllegalStateException. copy handles one pair of index maps for one of the three component
 * resolver classes, while copyAll replaces every filter and index of one resolver with those of
 * another of the same class. Both return false before changing anything when the input does not
 * fit.
 */
package net.renvezo.installoptimization

import android.util.ArrayMap
import android.util.ArraySet
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class IntentResolverCopy private constructor(
    val target: Method,
    val copyFrom: Method,
    private val filters: Field,
    private val indexes: List<Field>,
    private val resolvers: Set<Class<*>>,
) {
    /**
     * Returns true only after copying src into dst; returns false for a null resolver, a resolver
     * outside the three loaded classes, the same map on both sides, or a map whose class is not
     * exactly ArrayMap, since a subclass fails the class test.
     */
    fun copy(resolver: Any?, dst: Any?, src: Any?): Boolean {
        if (resolver == null || resolver.javaClass !in resolvers || dst === src) return false
        if (
            dst?.javaClass != ArrayMap::class.java ||
            src?.javaClass != ArrayMap::class.java
        ) return false
        @Suppress("UNCHECKED_CAST")
        copyIndex(dst as ArrayMap<String, Array<Any?>>, src as ArrayMap<String, Array<Any?>>)
        return true
    }

    /**
     * dst and src must be of the same resolver class, so reading mFilters and each index field
     * from both is valid; the filter set is cleared before addAll, so dst ends with exactly src's
     * filters.
     */
    fun copyAll(dst: Any?, src: Any?): Boolean {
        if (dst == null || dst.javaClass !in resolvers || src === dst ||
            src?.javaClass != dst.javaClass) return false
        @Suppress("UNCHECKED_CAST")
        val dstFilters = filters.get(dst) as ArraySet<Any?>
        @Suppress("UNCHECKED_CAST")
        val srcFilters = filters.get(src) as ArraySet<Any?>
        dstFilters.clear()
        dstFilters.addAll(srcFilters)
        for (index in indexes) {
            @Suppress("UNCHECKED_CAST")
            copyIndex(index[dst] as ArrayMap<String, Array<Any?>>,
                index[src] as ArrayMap<String, Array<Any?>>)
        }
        return true
    }

    // Clones each value array so the destination does not share arrays with the source.
    private fun copyIndex(dst: ArrayMap<String, Array<Any?>>, src: ArrayMap<String, Array<Any?>>) {
        dst.clear()
        dst.putAll(src)
        // After putAll, dst still holds src's arrays; replacing each value with a shallow clone
        // keeps later array writes in one map out of the other, while the filter objects inside
        // the arrays stay shared.
        repeat(dst.size) { index -> dst.setValueAt(index, dst.valueAt(index).clone()) }
    }

    companion object {
        fun resolve(loader: ClassLoader): IntentResolverCopy {
            // Fails at once unless the installer framework reports support for settings writes.
            check(InstallerFramework.supports(InstallerFramework.Feature.SETTINGS_WRITE))
            val base = loader.loadClass("com.android.server.IntentResolver")
            val target = base.getDeclaredMethod("copyInto", ArrayMap::class.java, ArrayMap::class.java)
            val resolvers = listOf(
                "ActivityIntentResolver",
                "ReceiverIntentResolver",
                "ServiceIntentResolver",
            ).map { loader.loadClass("com.android.server.pm.resolution.ComponentResolver\$$it") }.toSet()
            // mutableOverride accepts only instance methods that return void.
            fun mutableOverride(method: Method): Boolean = method.returnType == Void.TYPE &&
                !Modifier.isStatic(method.modifiers)
            // getMethod finds the most derived public snapshot(Object), so the test holds only
            // when no resolver class overrides it.
            check(mutableOverride(target) &&
                resolvers.all { it.getMethod("snapshot", Any::class.java).declaringClass == base })
            val copyFrom = base.getDeclaredMethod("copyFrom", base)
            check(mutableOverride(copyFrom))
            val filters = base.getDeclaredField("mFilters").apply { isAccessible = true }
            val indexes = listOf(
                "mTypeToFilter",
                "mBaseTypeToFilter",
                "mWildTypeToFilter",
                "mSchemeToFilter",
                "mActionToFilter",
                "mTypedActionToFilter",
            ).map { base.getDeclaredField(it).apply { isAccessible = true } }
            // mutableField requires the exact declared type and a final, non-static field; the
            // copy works by changing the contents of the existing containers, never by setting the
            // fields.
            fun mutableField(
                field: Field,
                type: Class<*>,
            ): Boolean = field.type == type &&
                Modifier.isFinal(field.modifiers) &&
                !Modifier.isStatic(field.modifiers)
            check(mutableField(filters, ArraySet::class.java) &&
                indexes.all { mutableField(it, ArrayMap::class.java) })
            return IntentResolverCopy(target, copyFrom, filters, indexes, resolvers)
        }
    }
}
