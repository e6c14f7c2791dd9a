/*
 * Loads hook definitions from a file into observable state and runs the matching shell commands
 * when an event fires. reload() must fill the list before fire() finds any targets, and setEnabled
 * gates all firing. fire() runs targets in order through runOne; on a blocking event, a nonzero
 * exit stops the remaining hooks. A shared depth counter makes any fire() that starts while
 * another is running return Allowed without running hooks.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.ProcessRunner
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** Hooks subsystem registry and runtime. */
class HookRegistry(
    private val processRunner: ProcessRunner,
    private val hooksFileReader: HooksFileReader,
    private val hookTimeoutMs: Long = 5_000L,
) {
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _hooks = MutableStateFlow<List<HookConfig>>(emptyList())
    val hooks: StateFlow<List<HookConfig>> = _hooks.asStateFlow()

    /** Recursion guard — when > 0 the registry skips firing for any nested event. */
    private val _runDepth = MutableStateFlow(0)
    val runDepth: StateFlow<Int> = _runDepth.asStateFlow()

    fun setEnabled(on: Boolean) {
        _enabled.value = on
    }

    suspend fun reload(): ReloadResult {
        // A missing file reports zero loaded and zero dropped, and leaves the current hooks in
        // place.
        val text = hooksFileReader.read() ?: return ReloadResult(loaded = 0, dropped = 0)
        val file = runCatching {
            Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString(HooksFile.serializer(), text)
        }.getOrNull()
            ?: return ReloadResult(loaded = 0, dropped = text.lines().size)
        _hooks.value = file.hooks
        return ReloadResult(loaded = file.hooks.size, dropped = 0)
    }

    /** Fire every hook registered for [event]. Synchronous block/allow semantics for blocking events. */
    suspend fun fire(event: HookEvent, payload: HookPayload): HookOutcome {
        if (!_enabled.value) return HookOutcome.Allowed(emptyList())
        if (_runDepth.value > 0) return HookOutcome.Allowed(emptyList())
        val targets = _hooks.value.filter { it.event == event }
        if (targets.isEmpty()) return HookOutcome.Allowed(emptyList())
        _runDepth.value += 1
        try {
            val records = mutableListOf<HookRunRecord>()
            for (hook in targets) {
                val record = runOne(hook, payload)
                records.add(record)
                // The returned runs include the blocking record; a blank stderr falls back to a
                // message naming the hook id.
                if (event.blocksOnNonZero && record.exitCode != 0) {
                    return HookOutcome.Blocked(
                        reason = record.stderr.ifBlank { "Hook ${hook.id} blocked the action." },
                        runs = records,
                    )
                }
            }
            return HookOutcome.Allowed(records)
        } finally {
            // This runs on the early Blocked return and on exceptions too, so the guard is always
            // released.
            _runDepth.value -= 1
        }
    }

    private suspend fun runOne(hook: HookConfig, payload: HookPayload): HookRunRecord {
        val start = Clock.System.now()
        val serialized = Json.encodeToString(HookPayload.serializer(), payload)
        // Exit code 0 here means blocking events are never blocked where processes cannot be
        // spawned.
        if (!processRunner.isSupported()) {
            return HookRunRecord(
                hookId = hook.id,
                event = hook.event,
                startedAt = start,
                exitCode = 0,
                stdout = "",
                stderr = "Skipped — process spawning unavailable on this platform.",
            )
        }
        return try {
            // "--" becomes $0 and the JSON becomes $1, so "$@" appends the payload as one quoted
            // argument after the command.
            val argv = listOf("sh", "-c", "${hook.command} \"\$@\"", "--", serialized)
            val result = processRunner.execute(argv, hook.workingDir, hookTimeoutMs)
            HookRunRecord(
                hookId = hook.id,
                event = hook.event,
                startedAt = start,
                exitCode = result.exitCode,
                stdout = result.stdout,
                stderr = result.stderr,
            )
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it propagates instead of becoming a failed record.
            throw c
        } catch (e: Throwable) {
            // Exit code -1 is nonzero, so a failed launch blocks a blocking event.
            HookRunRecord(
                hookId = hook.id,
                event = hook.event,
                startedAt = start,
                exitCode = -1,
                stdout = "",
                stderr = "Hook execution failed: ${e.message ?: e::class.simpleName}",
            )
        }
    }
}
