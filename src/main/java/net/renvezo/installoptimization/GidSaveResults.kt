/*
 * Caches GID arrays per uid for one save, keyed by an opaque flags object that is compared by
 * identity. On a miss, the previous save's entries are checked and promoted into this one, up to
 * limit entries. Every lookup and store copies the array, so callers never share a cached one.
 * Call finish to drop the link to the previous save.
 */
package net.renvezo.installoptimization

import java.util.HashMap

/**
 * GID results cached for one save. Results of a [previous] save are reused only while it was made
 * with equal [definitions] and the same [globalGids].
 */
class GidSaveResults(
    val definitions: Map<String, PermissionGidDefinition>,
    val globalGids: IntArray,
    previous: GidSaveResults? = null,
    private val limit: Int = 8_192
) {
    private class Entry(val flags: Any?, val value: IntArray)

    private val results = HashMap<Int, Entry>()
    /**
     * The previous save is kept only when definitions are equal and globalGids match element by
     * element; otherwise every uid is computed again.
     */
    private var previous = previous?.takeIf {
        it.definitions == definitions && it.globalGids.contentEquals(globalGids)
    }

    var reused = 0
        private set

    var fromPreviousSave = 0
        private set

    fun getInCurrentGeneration(uid: Int): IntArray? = results[uid]?.let {
        reused++
        it.value.copyOf()
    }

    fun get(uid: Int, flags: Any?): IntArray? {
        results[uid]?.takeIf { it.flags === flags }?.let {
            reused++
            return it.value.copyOf()
        }
        previous?.results?.get(uid)?.takeIf { it.flags === flags }?.let { entry ->
            if (results.size < limit) results[uid] = entry
            reused++
            fromPreviousSave++
            return entry.value.copyOf()
        }
        return null
    }

    fun record(uid: Int, flags: Any?, result: IntArray) {
        if (results.size < limit) results[uid] = Entry(flags, result.copyOf())
    }

    fun finish(): GidSaveResults {
        previous = null
        return this
    }
}
