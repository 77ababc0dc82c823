/*
 * Runs shell commands through su with a timeout and returns the exit code with stdout and stderr
 * merged as text. The available and compile methods go through run, which starts the process and
 * hands it to await. The await method reads the output on a daemon thread while the caller waits
 * for the process to exit. Its cleanup always kills a live process and cancels the reader.
 */
package net.renvezo.installoptimization

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

internal object RootShell {
    private const val MAX_OUTPUT = 12 * 1024 * 1024

    /**
     * Any exception, such as a timeout or a non-zero exit, gives false; only a trimmed output of
     * "0" gives true.
     */
    fun available(): Boolean = runCatching {
        run("exec id -u", timeoutSeconds = 45).requireSuccess().trim() == "0"
    }.getOrDefault(false)

    fun compile(packageName: String, commandPriority: String?): CompileResult {
        // Only dot-separated segments of letters, digits and underscores pass, e.g.
        // "com.example_1.app", before the name is spliced into the shell string.
        require(packagePattern.matches(packageName))
        require(commandPriority == null || CpuWorkload.entries.any { it.commandPriority == commandPriority })
        // For priority "x" this is " -p x"; for null it is empty.
        val params = commandPriority?.let { " -p $it" }.orEmpty()
        val result = run(
            "exec cmd package compile -m speed --primary-dex -v$params $packageName",
            timeoutSeconds = 900,
        )
        // A non-zero exit yields FAILED without parsing any output.
        return if (result.code == 0) ArtStatusParser.compileResult(result.output) else CompileResult.FAILED
    }

    fun run(command: String, timeoutSeconds: Long = 25): Result {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        return await(process, timeoutSeconds)
    }

    internal fun await(process: Process, timeoutSeconds: Long): Result {
        // The separate reader thread lets waitFor enforce the timeout while the pipe keeps
        // draining.
        val output = FutureTask {
            process.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(8192)
                var overflow = false
                // Keep draining the stream after the limit is hit so the process is not blocked on a full pipe.
                while (true) {
                    val read = reader.read(buffer)
                    if (read == -1) break
                    if (builder.length + read <= MAX_OUTPUT) {
                        builder.append(buffer, 0, read)
                    } else {
                        overflow = true
                    }
                }
                // An overflow makes output.get throw an ExecutionException instead of returning
                // truncated text.
                check(!overflow) { "Root command produced excessive output" }
                builder.toString()
            }
        }
        val outputThread = Thread(output, "InstallOptimization-output").apply {
            isDaemon = true
            start()
        }
        return try {
            try {
                // Closing stdin gives the command end-of-input, so it cannot wait on it.
                process.outputStream.close()
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    error("Root command timed out")
                }
                // The reader may still be finishing after exit, so it gets up to 5 more seconds.
                Result(process.exitValue(), output.get(5, TimeUnit.SECONDS))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw e
            }
        } finally {
            // Clear the interrupt flag so the cleanup waits can run, then restore it.
            val interrupted = Thread.interrupted()
            try {
                if (process.isAlive) {
                    process.destroy()
                    // A normal destroy gets 350 ms before a forcible kill.
                    if (!process.waitFor(350, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly()
                        process.waitFor(2, TimeUnit.SECONDS)
                    }
                }
                if (!output.isDone) {
                    // Closing the stream unblocks a pending read so that the cancelled reader
                    // thread can end.
                    runCatching { process.inputStream.close() }
                    output.cancel(true)
                }
                outputThread.join(1_000)
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }

    private val packagePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")

    data class Result(val code: Int, val output: String) {
        fun requireSuccess(): String {
            check(code == 0) { "Root command failed with exit code $code" }
            return output
        }
    }
}
