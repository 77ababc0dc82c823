/*
 * Defers ART compilation of installed packages until installs go quiet, then compiles them on a
 * small background pool. Callers report session starts through begin, mark sessions with remember,
 * and report outcomes through finish. A successful finish of a matched session adds its package
 * name to waiting. begin, finish and each compile completion call schedule, which replaces any
 * pending timer and bumps scheduleToken so stale runReady calls exit. runReady waits out
 * DeferredInstallWindow, may compare two /proc/stat samples to run a second compilation, and hands
 * packages to compile.
 */
package net.renvezo.installoptimization

import android.os.CancellationSignal
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DeferredDexopt(
    private val art: DeferredArtAccess,
    private val enabled: () -> Boolean,
) {
    private companion object {
        /**
         * Status value treated as success; any other status makes finish record the session as
         * failed.
         */
        const val INSTALL_SUCCEEDED = 1
        /**
         * Lead time before the quiet period ends at which the first CPU sample is taken, so two
         * samples roughly this far apart can be compared.
         */
        const val CPU_SAMPLE_MS = 250L
    }

    /**
     * Daemon threads at background priority run timed runReady calls, cancel tasks and compile
     * tasks.
     */
    private val worker = ScheduledThreadPoolExecutor(3) { task ->
        Thread({
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            task.run()
        }, "InstallOptimization-dexopt").apply { isDaemon = true }
    }.apply {
        // Idle threads exit after two seconds, and cancelled timers leave the queue at once.
        setKeepAliveTime(2, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
        setRemoveOnCancelPolicy(true)
    }

    private val pending = DeferredSessions()
    /**
     * Package names ready to compile, in arrival order; a name queued twice is kept once.
     */
    private val waiting = linkedSetOf<String>()
    private val installWindow = DeferredInstallWindow()
    /**
     * Running compilations keyed by package; insertion order makes last() the most recently
     * started one.
     */
    private val active = linkedMapOf<String, CancellationSignal>()
    private var scheduled: ScheduledFuture<*>? = null
    /**
     * A runReady holding an older token returns without doing anything.
     */
    private var scheduleToken = 0L
    /**
     * Limits begin to one cancel request until runReady starts the next batch.
     */
    private var cancellationRequested = false
    /**
     * Until this uptime, begin, remember and finish ignore sessions; allowReload sets it.
     */
    private var frozenUntil = 0L
    private var cpuSample: RegistrationLoad? = null

    fun begin(id: Int, isHotReloadModule: () -> Boolean) {
        if (!enabled()) return
        val hotReload = isHotReloadModule()
        synchronized(this) {
            val now = SystemClock.uptimeMillis()
            // The session is recorded as finished and failed, so a later finish for this id
            // matches nothing and queues no package.
            if (hotReload) pending.finish(id, succeeded = false, allowUntracked = true)
            if (now < frozenUntil) return
            installWindow.begin(id, now)
            // Clearing the sample forces two fresh samples before a second worker can start.
            cpuSample = null
            // With two compilations running, the most recently started one is cancelled off the
            // lock; compile requeues it if ART reports CANCELLED.
            if (active.size > 1 && !cancellationRequested) {
                cancellationRequested = true
                val latest = active.values.last()
                worker.execute {
                    runCatching { latest.cancel() }
                        .onFailure { Log.w(TAG, "Could not cancel deferred compilation", it) }
                }
            }
            schedule(now)
        }
    }

    @Synchronized
    fun remember(id: Int): Boolean {
        val now = SystemClock.uptimeMillis()
        // Frozen periods reject the id; otherwise DeferredSessions refuses finished ids and new
        // ids past its limit.
        return now >= frozenUntil && pending.remember(id, now)
    }

    @Synchronized
    fun finish(
        id: Int,
        status: Int,
        candidate: () -> Boolean,
        packageName: () -> String?,
    ) {
        val now = SystemClock.uptimeMillis()
        val succeeded = status == INSTALL_SUCCEEDED && now >= frozenUntil && enabled()
        // An unremembered session matches only if it succeeded and candidate() agrees; candidate
        // is not called otherwise.
        val matched = pending.finish(id, succeeded, allowUntracked = succeeded && candidate())
        // Null or blank package names are dropped even for a matched session.
        if (matched) packageName()?.takeUnless(String::isBlank)?.let(waiting::add)
        installWindow.finish(id, now, matched)
        schedule(now)
    }

    private fun schedule(now: Long) {
        // Cancel without interrupting; a runReady already executing is stopped by the token check
        // instead.
        scheduled?.cancel(false)
        scheduled = null
        val token = ++scheduleToken
        // No timer runs while compiling; the last compile to finish calls schedule again.
        if (active.isNotEmpty()) return
        if (waiting.isEmpty()) {
            cpuSample = null
            return
        }
        val quietDelay = installWindow.remaining(now)
        // Several waiting packages make the timer fire early for a first sample: a 2500 ms quiet
        // delay becomes 2250 ms, and runReady reschedules for the remaining 250 ms.
        val delay = if (waiting.size > 1 && quietDelay > CPU_SAMPLE_MS) {
            quietDelay - CPU_SAMPLE_MS
        } else {
            quietDelay
        }
        scheduled = worker.schedule({ runReady(token) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun runReady(token: Long) {
        val before: RegistrationLoad?
        synchronized(this) {
            if (token != scheduleToken) return
            scheduled = null
            before = cpuSample.takeIf { waiting.size > 1 }
        }

        val now = SystemClock.uptimeMillis()
        val needsSample = before != null || installWindowNeedsSample(token, now)
        // /proc/stat is read outside the lock, so the token is checked again below.
        val current = if (needsSample) readCpuLoad(now) else null
        val elapsed = before?.let { now - it.timestamp }
        // A second worker only runs when two samples 100..1000 ms apart show low CPU load.
        val twoWorkers =
            current != null &&
            before != null &&
            elapsed in 100L..1000L &&
            current.times[RegistrationLoad.TOTAL]?.let { times -> before.times[RegistrationLoad.TOTAL]?.let { times.isBelow(it, 25) } } == true &&
            art.permitsParallel()

        synchronized(this) {
            if (token != scheduleToken) return
            val quietDelay = installWindow.remaining(now)
            cpuSample = current
            // The window is still open, so wait again; the stored sample becomes the baseline for
            // the next run.
            if (quietDelay > 0) {
                scheduled = worker.schedule({ runReady(token) }, quietDelay, TimeUnit.MILLISECONDS)
                return
            }
            if (!enabled()) {
                waiting.clear()
                cpuSample = null
                return
            }
            cancellationRequested = false
            repeat(if (twoWorkers) 2 else 1) {
                // Since repeat is inline, this return leaves runReady when fewer packages remain
                // than workers.
                val packageName = waiting.firstOrNull() ?: return
                waiting.remove(packageName)
                // The signal is registered before the task starts so begin can cancel it.
                val signal = CancellationSignal().also { active[packageName] = it }
                worker.execute { compile(packageName, signal) }
            }
        }
    }

    @Synchronized
    private fun installWindowNeedsSample(token: Long, now: Long): Boolean =
        token == scheduleToken && waiting.size > 1 && installWindow.remaining(now) > 0

    /**
     * Only the first line, the aggregate cpu line, is parsed; any read or parse failure yields
     * null and one worker.
     */
    private fun readCpuLoad(now: Long): RegistrationLoad? = runCatching {
        File("/proc/stat").useLines { lines ->
            RegistrationLoad.parse(now, lines.take(1))
        }
    }.getOrNull()

    private fun compile(packageName: String, signal: CancellationSignal) {
        // CANCELLED requeues the package; DONE and NO_CODE drop it.
        val requeue = try {
            when (art.compile(packageName, signal)) {
                DeferredArtResult.DONE -> {
                    Log.i(TAG, "INSTALL_OPTIMIZATION_DEFERRED_FINISHED")
                    false
                }
                DeferredArtResult.NO_CODE -> false
                DeferredArtResult.CANCELLED -> true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Deferred compilation failed", e)
            synchronized(this) {
                active.remove(packageName)
                if (active.isEmpty()) schedule(SystemClock.uptimeMillis())
            }
            return
        } catch (e: Throwable) {
            synchronized(this) {
                active.remove(packageName)
                if (active.isEmpty()) schedule(SystemClock.uptimeMillis())
            }
            throw e
        }
        synchronized(this) {
            active.remove(packageName)
            if (requeue && enabled()) waiting.add(packageName)
            if (active.isEmpty()) schedule(SystemClock.uptimeMillis())
        }
    }

    fun allowReload(): Boolean = synchronized(this) {
        val now = SystemClock.uptimeMillis()
        // Reload is refused while compiling or while any remembered session is under twenty
        // minutes old.
        if (active.isNotEmpty() || pending.hasActive(now)) return false
        if (waiting.isNotEmpty()) {
            // Queued work blocks reload unless compilation is disabled; then the queue and its
            // timer are dropped.
            if (enabled()) return false
            waiting.clear()
            schedule(now)
        }
        frozenUntil = now + 10_000L
        true
    }
}
