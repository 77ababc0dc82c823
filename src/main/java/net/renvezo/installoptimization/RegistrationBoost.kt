/*
 * Moves the calling thread from the foreground cpuset into top-app while an action runs, but only
 * when the CPUs it would gain looked mostly idle. sample() takes a /proc/stat snapshot first.
 * duringRegistration() consumes that snapshot once, and widenWhenIdle() checks the thread's cgroup
 * and allowed mask and compares the snapshot with a fresh one through RegistrationLoad. If all
 * checks pass, it writes the thread id into top-app's tasks file and returns a Closeable that
 * writes it back to foreground. Any failed check or exception leaves the action to run unwidened.
 */
package net.renvezo.installoptimization

import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RegistrationBoost {
    /**
     * Holds the snapshot from sample(), or null when none is pending or the read failed.
     */
    private val firstSample = AtomicReference<RegistrationLoad?>(null)
    /**
     * Limits the widening-failure warning to its first occurrence per instance.
     */
    private val reportedFailure = AtomicBoolean()

    fun sample() {
        // A failed read stores null, which makes the next duringRegistration() skip widening.
        firstSample.set(runCatching { readLoad() }.onFailure {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Could not sample registration CPU load", it)
        }.getOrNull())
    }

    fun <T> duringRegistration(action: () -> T): T {
        // getAndSet consumes the snapshot, so each sample serves at most one registration.
        val before = firstSample.getAndSet(null)
        if (before == null) {
            skipped("no CPU sample")
            return action()
        }
        if (Thread.currentThread().name != "PackageManager") {
            skipped("unexpected thread: ${Thread.currentThread().name}")
            return action()
        }

        // An exception here only skips widening; the action still runs.
        val restore = runCatching { widenWhenIdle(before) }.onFailure {
            if (reportedFailure.compareAndSet(false, true))
                Log.w(TAG, "Could not widen package registration CPU set", it)
        }.getOrNull()
        if (restore == null) return action()

        // Restore runs on both paths, and its failures are logged, not thrown, so they never
        // replace the action's result or exception.
        val result = try {
            action()
        } catch (error: Throwable) {
            runCatching { restore.close() }.onFailure {
                Log.e(TAG, "Could not restore package registration CPU set", it)
            }
            throw error
        }
        runCatching { restore.close() }.onFailure {
            Log.e(TAG, "Could not restore package registration CPU set", it)
        }
        return result
    }

    private fun widenWhenIdle(before: RegistrationLoad): Closeable? {
        val tid = Process.myTid()
        val task = File("/proc/self/task/$tid")
        val current = cpuset(task)
        // Only a thread that is now in foreground is moved, so the restore target is known.
        if (current != "/foreground") {
            return skipped("unexpected CPU set: $current")
        }

        val foreground = cpuSet(File("$FOREGROUND/cpus").readText().trim())
        val top = cpuSet(File("$TOP_APP/cpus").readText().trim())
        // Top-app must include every foreground CPU, and the thread's allowed list must equal
        // foreground's; e.g. foreground 0-3 and top 0-7 pass and add CPUs 4-7.
        if (foreground.isEmpty() || !top.containsAll(foreground) || allowed(task) != foreground)
            return skipped("unexpected allowed CPU mask")

        val foregroundTasks = File("$FOREGROUND/tasks")
        val topTasks = File("$TOP_APP/tasks")
        val added = top - foreground
        val after = readLoad()
        // When debug logging is on, the message gives the elapsed milliseconds and the deltas for
        // the total and for each added CPU.
        if (!after.permits(before, added)) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(
                    TAG,
                    "REGISTRATION_CPU_SKIPPED: ${after.timestamp - before.timestamp} ms " +
                        "(${(setOf(RegistrationLoad.TOTAL) + added).joinToString { cpu ->
                            val name = if (cpu == RegistrationLoad.TOTAL) "total" else "cpu$cpu"
                            val beforeTimes = before.times[cpu]
                            val afterTimes = after.times[cpu]
                            "$name: ${
                                if (beforeTimes != null && afterTimes != null) afterTimes.describeSince(beforeTimes)
                                else "missing"
                            }"
                        }})"
                )
            return null
        }
        val taskId = "$tid\n".toByteArray()
        // Opened before the move, so if the restore target cannot be opened, the method fails
        // before anything changes.
        val restore = FileOutputStream(foregroundTasks)
        try {
            FileOutputStream(topTasks).use {
                it.write(taskId)
            }
            // Confirms that the kernel applied the move; on any failure the thread id goes back to
            // foreground and the first error is rethrown.
            check(cpuset(task) == "/top-app" && allowed(task) == top)
        } catch (error: Exception) {
            try {
                restore.use {
                    it.write(taskId)
                }
            } catch (nested: Exception) {
                error.addSuppressed(nested)
            }
            throw error
        }

        Log.i(TAG, "REGISTRATION_CPU_WIDENED")
        // Moves the thread back unless something else has already moved it out of top-app.
        return Closeable {
            restore.use {
                if (runCatching { cpuset(task) }.getOrNull() in setOf("/top-app", null))
                    it.write(taskId)
            }
            Log.i(TAG, "REGISTRATION_CPU_RESTORED")
        }
    }

    /**
     * Returns Nothing? so callers can return its null directly from a function with a nullable
     * result type.
     */
    private fun skipped(reason: String): Nothing? {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "REGISTRATION_CPU_SKIPPED: $reason")
        return null
    }

    /**
     * Picks the cgroup line whose controller list contains cpuset; e.g. "3:cpuset:/foreground"
     * gives "/foreground", and the result is null when no line matches.
     */
    private fun cpuset(task: File): String? = File(task, "cgroup").useLines {
        it.map { line -> line.split(':', limit = 3) }
            .firstOrNull { fields ->
                fields.size == 3 && "cpuset" in fields[1].split(',')
            }
            ?.get(2)
    }

    /**
     * A missing Cpus_allowed_list line passes an empty string to the parser.
     */
    private fun allowed(task: File): Set<Int> = File(task, "status").useLines {
        cpuSet(it.firstOrNull { line -> line.startsWith("Cpus_allowed_list:") }
            .orEmpty().substringAfter(':').trim())
    }

    private fun cpuSet(value: String): Set<Int> = CpuProfiles.cpuIds(value).toSet()

    private fun readLoad(): RegistrationLoad = File("/proc/stat").useLines { lines ->
        RegistrationLoad.parse(
            timestamp = SystemClock.elapsedRealtime(),
            lines = lines
        )
    }

    companion object {
        const val KEY = "idle_registration_boost"
        private const val FOREGROUND = "/dev/cpuset/foreground"
        private const val TOP_APP = "/dev/cpuset/top-app"
    }
}
