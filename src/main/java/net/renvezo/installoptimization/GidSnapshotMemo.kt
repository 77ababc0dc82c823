/*
 * Memoizes per-uid IntArray results while readState returns the same object by identity. A new
 * state clears the cache, a null state bypasses it, and values go in and out as copies.
 */
package net.renvezo.installoptimization

import java.util.HashMap

class GidSnapshotMemo(private val readState: () -> Any?) {
    private var state: Any? = null
    private val values = HashMap<Int, IntArray?>()
    var hits = 0
        private set

    operator fun get(uid: Int, calculate: () -> Any?): Any? {
        val current = readState()
        if (state !== current) {
            state = current
            values.clear()
        }
        if (current == null) {
            return calculate()
        }

        val cached = values[uid]
        if (cached != null) {
            hits++
            return cached.copyOf()
        }

        val result = calculate()
        // The result is not cached if the state changed while calculate ran.
        if (result is IntArray && readState() === current) values[uid] = result.copyOf()
        return result
    }
}
