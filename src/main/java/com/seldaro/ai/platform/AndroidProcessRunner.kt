package com.seldaro.ai.platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Android process runner.
 *
 * Bounded output + watchdog, so a runaway command can never OOM the app.
 *
 * Concurrency model:
 * - All blocking work runs on Dispatchers.IO (never Default/Main).
 * - Two-pipe deadlock: a child that fills the stderr pipe (~64KB) blocks writing while
 *   we block reading stdout, so both stall. The two drains MUST run on concurrent
 *   coroutines, which `coroutineScope { async + async }` guarantees structurally.
 */
class AndroidProcessRunner : ProcessRunner {
    override fun isSupported(): Boolean = true

    /**
     * The replacement splits on single spaces, so quoted arguments containing spaces are not kept
     * together.
     */
    @Deprecated("Use argv form to avoid shell injection and quoting bugs.", ReplaceWith("execute(command.split(\" \"), workingDirectory)"))
    override suspend fun execute(command: String, workingDirectory: String?): ProcessResult =
        super.execute(command, workingDirectory)

    private data class Capture(val text: String, val truncated: Boolean)

    /** Bounded drain: returns what fit plus a truncation flag; never throws on a closed pipe. */
    private fun drainBounded(stream: java.io.InputStream, maxBytes: Long): Capture {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        var truncated = false
        stream.use { input ->
            while (true) {
                // A read error ends the drain like end-of-stream, so the caller gets whatever was
                // captured instead of an exception.
                val n = try { input.read(buf) } catch (_: Throwable) { -1 }
                if (n <= 0) break
                // Past the cap we keep reading and discard, so the child never blocks on a full
                // pipe. With maxBytes 10000, total 9000 and n 8192, only 1000 bytes are kept and
                // truncated is set.
                if (total < maxBytes) {
                    val take = minOf(maxBytes - total, n.toLong()).toInt()
                    out.write(buf, 0, take)
                    total += take
                    if (take < n) truncated = true
                } else {
                    truncated = true
                }
            }
        }
        // A cut at the byte cap can split a multi-byte character; decoding turns that partial
        // sequence into a replacement character.
        return Capture(out.toString(Charsets.UTF_8), truncated)
    }

    override suspend fun execute(
        args: List<String>,
        workdir: String?,
        timeoutMs: Long,
        maxOutputBytes: Long,
    ): ProcessResult = withContext(Dispatchers.IO) {
        // An empty argv cannot start a process, so it returns -1 without calling the process API.
        if (args.isEmpty()) return@withContext ProcessResult(-1, "", "ProcessRunner: empty argv")
        val pb = ProcessBuilder(args).apply {
            workdir?.let { directory(java.io.File(it)) }
            redirectErrorStream(false)
        }
        val process = try {
            pb.start()
        } catch (t: Throwable) {
            Logger.e("ProcessRunner", "Failed to start process: ${args.firstOrNull()}", t)
            return@withContext ProcessResult(-1, "", "Failed to start process: ${t.message}")
        }
        var timedOut = false
        val (stdout, stderr) = coroutineScope {
            val o = async { drainBounded(process.inputStream, maxOutputBytes) }
            val e = async { drainBounded(process.errorStream, maxOutputBytes) }
            // The drains run while this waits, so a child that never closes its output pipes is
            // still stopped at the timeout; killing it ends both drains.
            val finished = process.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            timedOut = !finished
            if (timedOut) {
                Logger.w("ProcessRunner", "Process exceeded ${timeoutMs}ms — destroying: ${args.firstOrNull()}")
                process.destroyForcibly()
                process.waitFor(2_000, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
            awaitAll(o, e)
        }
        // A timeout always reports 124. If exitValue throws because the process is still alive
        // after the forced kill, the result is -1.
        val exitCode = if (timedOut) 124
            else runCatching { process.exitValue() }.getOrDefault(-1)
        val truncated = stdout.truncated || stderr.truncated
        if (truncated) Logger.w("ProcessRunner", "Output truncated at ${maxOutputBytes}B for: ${args.firstOrNull()}")
        ProcessResult(
            exitCode = exitCode,
            stdout = stdout.text,
            stderr = stderr.text,
            timedOut = timedOut,
            truncated = truncated,
        )
    }
}
