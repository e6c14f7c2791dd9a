package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the in-app Terminal: runs user-entered commands through the platform [ProcessRunner]
 * and keeps a scrollback of previous commands and their output for the screen to render.
 */
class TerminalViewModel(
    private val processRunner: ProcessRunner,
) : ViewModel() {

    /** A single completed command and its captured output. */
    data class CommandEntry(
        val command: String,
        val output: String,
        val exitCode: Int,
        val failed: Boolean,
    )

    private val _entries = MutableStateFlow<List<CommandEntry>>(emptyList())
    val entries: StateFlow<List<CommandEntry>> = _entries.asStateFlow()

    /** True while a command is currently executing. */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /** Whether command execution is available on this platform/build. */
    val isSupported: Boolean get() = processRunner.isSupported()

    /**
     * Runs [command] in [workdir]. Appends a [CommandEntry] with the combined stdout/stderr and
     * exit code. Ignored while another command is in flight or when [command] is blank.
     */
    fun run(command: String, workdir: String?) {
        val trimmed = command.trim()
        // Only one command runs at a time; a call made while one is in flight is dropped, not
        // queued.
        if (trimmed.isEmpty() || _running.value) return

        val argv = parseArgv(trimmed)
        // Input made only of empty quotes, such as `""`, is non-blank text yet yields no
        // arguments.
        if (argv.isEmpty()) return

        _running.value = true
        viewModelScope.launch {
            val result = try {
                processRunner.execute(argv, workdir, 120_000L)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // A failure to launch is reported as exit code -1 with the message as stderr.
                ProcessResult(-1, "", t.message ?: "Command failed")
            }
            val entry = CommandEntry(
                command = trimmed,
                output = combineOutput(result),
                exitCode = result.exitCode,
                failed = result.exitCode != 0,
            )
            // Appending builds a new list, so the StateFlow sees a changed value and emits it.
            _entries.value = _entries.value + entry
            _running.value = false
        }
    }

    fun clear() {
        _entries.value = emptyList()
    }

    companion object {
        /** Joins stdout/stderr and notes timeout/truncation for display. */
        fun combineOutput(result: ProcessResult): String {
            val sb = StringBuilder()
            if (result.stdout.isNotBlank()) sb.append(result.stdout.trimEnd())
            if (result.stderr.isNotBlank()) {
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(result.stderr.trimEnd())
            }
            if (result.timedOut) {
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append("[timed out]")
            }
            if (result.truncated) {
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append("[output truncated]")
            }
            // Example: stdout "a\n", stderr "err" and a timeout give "a\nerr\n[timed out]". If
            // every part is blank, the result is "(no output)".
            return sb.toString().ifBlank { "(no output)" }
        }

        /**
         * Splits a whitespace-separated command line into argv, honouring simple single/double quotes
         * (no full shell parsing).
         */
        fun parseArgv(command: String): List<String> {
            val args = mutableListOf<String>()
            val current = StringBuilder()
            var quote: Char? = null

            for (ch in command) {
                when {
                    quote != null -> {
                        // Inside quotes every character is kept literally, including whitespace
                        // and the other quote kind. There are no escapes.
                        if (ch == quote) quote = null else current.append(ch)
                    }
                    // A quote can open mid-word and joins its neighbours: a"b c"d yields the
                    // single argument ab cd.
                    ch == '"' || ch == '\'' -> quote = ch
                    ch.isWhitespace() -> {
                        if (current.isNotEmpty()) {
                            args += current.toString()
                            current.clear()
                        }
                    }
                    else -> current.append(ch)
                }
            }
            // An unclosed quote keeps the rest of the line as the last argument. Empty quotes add
            // nothing.
            if (current.isNotEmpty()) args += current.toString()
            return args
        }
    }
}
