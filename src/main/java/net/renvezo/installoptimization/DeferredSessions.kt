/*
 * Records which install session ids were marked and which already finished, so each id can report
 * success at most once.
 */
package net.renvezo.installoptimization

import java.util.concurrent.TimeUnit

internal class DeferredSessions {
    private val marked = linkedMapOf<Int, Long>()
    private val finished = linkedSetOf<Int>()

    fun remember(id: Int, now: Long): Boolean {
        // Called only to drop marks older than twenty minutes.
        hasActive(now)
        return if (
            id > 0 &&
            id !in finished &&
            (id in marked || marked.size < 2048)
        ) {
            marked[id] = now
            true
        } else {
            false
        }
    }

    fun finish(
        id: Int,
        succeeded: Boolean,
        allowUntracked: Boolean = false,
    ): Boolean {
        val tracked = marked.remove(id) != null
        // A repeated finish returns false because finished.add fails.
        if (id <= 0 || (!tracked && !allowUntracked) || !finished.add(id)) return false
        // The finished set has no timeout; only its oldest entry is dropped past the limit.
        if (finished.size > 4096) finished.remove(finished.first())
        return succeeded
    }

    fun hasActive(now: Long): Boolean {
        marked.entries.removeIf { now - it.value > TimeUnit.MINUTES.toMillis(20) }
        return marked.isNotEmpty()
    }
}
