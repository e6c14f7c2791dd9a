package com.seldaro.ai.ai

import com.seldaro.ai.mcp.OsId
import com.seldaro.ai.mcp.currentOs
import com.seldaro.ai.platform.ProcessRunner
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detects whether Ollama is installed + running, and can install/start it
 * locally.
 *
 * The daemon is probed with `GET /api/version`. The install scripts:
 *
 *   - macOS    : `brew install ollama` if Homebrew is present, else
 *                `curl -fsSL https://ollama.com/install.sh | sh`.
 *   - Linux    : `curl -fsSL https://ollama.com/install.sh | sh`.
 *   - Windows  : no installer command.
 */
class OllamaInstallation(
    private val processRunner: ProcessRunner,
    private val httpClient: HttpClient,
    private val baseUrlProvider: () -> String = { "http://localhost:11434" },
) {

    // Stays UNKNOWN until the first refresh().
    private val _state = MutableStateFlow(OllamaState.UNKNOWN)
    val state: StateFlow<OllamaState> = _state.asStateFlow()

    private val _lastMessage = MutableStateFlow<String?>(null)
    val lastMessage: StateFlow<String?> = _lastMessage.asStateFlow()

    /**
     * Re-evaluates installation + daemon state. Safe to call repeatedly.
     */
    suspend fun refresh() {
        // The daemon is probed only when the binary is found, so a reachable daemon without
        // `ollama` on PATH still reports NOT_INSTALLED.
        val installed = isInstalled()
        if (!installed) {
            _state.value = OllamaState.NOT_INSTALLED
            return
        }
        val running = isDaemonRunning()
        _state.value = if (running) OllamaState.RUNNING else OllamaState.INSTALLED_NOT_RUNNING
    }

    /** True if `ollama` resolves on $PATH. */
    suspend fun isInstalled(): Boolean {
        if (!processRunner.isSupported()) return false
        val result = runCatching {
            processRunner.execute(listOf("sh", "-c", "command -v ollama"), timeoutMs = DAEMON_PROBE_TIMEOUT_MS)
        }.getOrNull() ?: return false
        // Both checks are required: `command -v` exits 0 and prints the resolved path when found.
        return result.exitCode == 0 && result.stdout.isNotBlank()
    }

    /** True if the Ollama daemon answers `GET /api/version`. */
    suspend fun isDaemonRunning(): Boolean {
        val url = baseUrlProvider().trimEnd('/') + "/api/version"
        // The outer timeout also covers connecting, and any timeout or exception yields false, so
        // a stopped daemon costs at most two seconds.
        return withTimeoutOrNull(DAEMON_PROBE_TIMEOUT_MS) {
            runCatching {
                val response = httpClient.request(url) {
                    timeout { requestTimeoutMillis = DAEMON_PROBE_TIMEOUT_MS }
                    method = HttpMethod.Get
                }
                // A non-2xx status counts as not running, and so does a 2xx with a blank body.
                if (response.status.value !in 200..299) return@runCatching false
                response.bodyAsText().isNotBlank()
            }.getOrDefault(false)
        } ?: false
    }

    /**
     * Runs the platform's install command and reports the exit
     * code. The actual install state (`refresh()`) is updated afterward.
     * Platforms without an install command return -1.
     */
    suspend fun install(): Int {
        if (!processRunner.isSupported()) {
            _lastMessage.value = "Process spawning is unavailable on this platform."
            return -1
        }
        val cmd = pickInstallCommand() ?: run {
            _lastMessage.value = "No known installer for this platform — install Ollama manually from ollama.com."
            return -1
        }
        val result = runCatching { processRunner.execute(cmd, timeoutMs = INSTALL_TIMEOUT_MS) }.getOrNull()
        if (result == null) {
            _lastMessage.value = "Install command failed to start."
            return -1
        }
        if (result.exitCode != 0) {
            // Prefers stderr, falls back to stdout, and caps the message at 500 characters.
            _lastMessage.value = "Install failed (exit ${result.exitCode}): " +
                (result.stderr.ifBlank { result.stdout }).take(500)
        } else {
            _lastMessage.value = "Ollama installed."
        }
        // This runs even after a non-zero exit, so the state reflects whatever the installer left
        // behind.
        refresh()
        return result.exitCode
    }

    /**
     * Daemonizes `ollama serve` in the background by launching via
     * `nohup`. Returns once the parent shell has detached the daemon.
     */
    suspend fun startDaemon(): Boolean {
        if (!processRunner.isSupported()) {
            _lastMessage.value = "Process spawning is unavailable on this platform."
            return false
        }
        // Detach so the daemon survives the app process. nohup writes to
        // stdout/stderr; we redirect to a log file.
        val cmd = listOf(
            "sh", "-c",
            "mkdir -p \$HOME/.seldaro-ai && nohup ollama serve > \$HOME/.seldaro-ai/ollama.log 2>&1 & disown 2>/dev/null || true",
        )
        // The exit code comes from the shell that backgrounds the server, so true does not mean
        // the daemon answers yet; call refresh() to check.
        val result = runCatching { processRunner.execute(cmd, timeoutMs = 3_000L) }.getOrNull()
        val ok = result != null && result.exitCode == 0
        if (!ok) _lastMessage.value = "Couldn't start ollama serve. Try running it manually in a terminal."
        return ok
    }

    private fun pickInstallCommand(): List<String>? = when (currentOs()) {
        // With `&&`/`||`, the curl installer also runs when Homebrew is missing or when `brew
        // install` exits non-zero.
        OsId.MACOS -> listOf(
            "sh", "-c",
            "command -v brew >/dev/null && brew install ollama || " +
                "curl -fsSL https://ollama.com/install.sh | sh",
        )
        OsId.LINUX -> listOf(
            "sh", "-c",
            "curl -fsSL https://ollama.com/install.sh | sh",
        )
        OsId.WINDOWS, OsId.OTHER -> null
    }

    private companion object {
        const val DAEMON_PROBE_TIMEOUT_MS = 2_000L
        // Installs can take minutes (download + bundle).
        const val INSTALL_TIMEOUT_MS = 5 * 60_000L
    }
}
