/*
 * Works out how long deferred compilation must wait: each begun session holds the window open
 * until it finishes or times out after twenty minutes, and relevant finishes restart a 2.5 s quiet
 * period.
 */
package net.renvezo.installoptimization

import java.util.concurrent.TimeUnit

internal class DeferredInstallWindow(
    private val quietMs: Long = 2_500L,
    private val sessionTimeoutMs: Long = TimeUnit.MINUTES.toMillis(20),
) {
    private val installingUntil = linkedMapOf<Int, Long>()
    private var quietUntil = 0L

    fun begin(id: Int, now: Long) {
        removeExpired(now)
        // Non-positive ids and ids beyond 2048 open sessions are not tracked.
        if (id > 0 && installingUntil.size < 2048) installingUntil[id] = now + sessionTimeoutMs
    }

    // Closing a tracked session or queueing work restarts the quiet period.
    fun finish(id: Int, now: Long, queuedCompilation: Boolean) {
        if (installingUntil.remove(id) == null && !queuedCompilation) return
        quietUntil = now + quietMs
    }

    fun remaining(now: Long): Long {
        removeExpired(now)
        // Example: sessions open until 20000 and quiet until 12500 give 10000 ms at now 10000.
        val activeUntil = installingUntil.values.maxOrNull() ?: 0L
        return maxOf(quietUntil, activeUntil)
            .minus(now)
            .coerceAtLeast(0L)
    }

    private fun removeExpired(now: Long) {
        installingUntil.values.removeIf { it <= now }
    }
}
