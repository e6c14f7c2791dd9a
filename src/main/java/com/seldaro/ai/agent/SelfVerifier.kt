package com.seldaro.ai.agent

import com.seldaro.ai.platform.ProcessRunner
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * Per-language syntax verifier. Maps the file extension to a fast process CLI
 * and returns a structured result describing whether the file passed.
 *
 * Verifier policy
 * ───────────────
 *   * Each language has a single canonical "syntax-only" command that
 *     **doesn't run any test / script** (`node --check`, `tsc --noEmit`,
 *     `python3 -m py_compile`, `ruby -c`, `bash -n`, `gofmt -e`, `rustc --emit=metadata`).
 *   * Commands without an installed binary are recorded as
 *     [VerifyOutcome.Skipped].
 *   * JSON is validated in-process via `kotlinx.serialization` (no
 *     subprocess needed).
 */
class SelfVerifier(
    private val processRunner: ProcessRunner,
    /** Hard timeout per verifier invocation. */
    private val perCheckTimeoutMs: Long = 5_000L,
) {

    suspend fun verify(filePath: String, content: String): VerifyResult {
        val startedAt = Clock.System.now()
        // Unclassified files report zero duration and carry the start time as their timestamp.
        val language = classify(filePath) ?: return VerifyResult(
            filePath = filePath,
            language = null,
            outcome = VerifyOutcome.Skipped(
                "No verifier registered for ${filePath.substringAfterLast('.', "")}",
            ),
            startedAt = startedAt,
            durationMs = 0L,
        )

        // Only JSON checks content. Every other verifier reads the file at filePath, so the file
        // on disk must already hold the content.
        val outcome = runVerifier(language, filePath, content)
        val endedAt = Clock.System.now()
        return VerifyResult(
            filePath = filePath,
            language = language,
            outcome = outcome,
            startedAt = startedAt,
            durationMs = endedAt.toEpochMilliseconds() - startedAt.toEpochMilliseconds(),
        )
    }

    /** Format a [VerifyResult] for the transcript — bounded to 50 lines. */
    fun summarise(result: VerifyResult): String? = when (val o = result.outcome) {
        is VerifyOutcome.Ok -> "✓ ${result.language} syntax check passed (${result.durationMs}ms)."
        is VerifyOutcome.Failed -> buildString {
            append("✗ ${result.language} syntax check failed:\n")
            append(o.errorText.lines().take(50).joinToString("\n"))
            // Example: 120 lines of error text keep the first 50 and add the marker; exactly 50
            // lines add none.
            if (o.errorText.lines().size > 50) append("\n…(truncated)")
        }
        is VerifyOutcome.Skipped -> null
    }

    // ────────────────────── Private ──────────────────────

    private fun classify(path: String): VerifierLanguage? {
        // Lowercased, so "App.TS" maps to TS; a path with no dot yields an empty extension and no
        // verifier.
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "js", "mjs", "cjs"               -> VerifierLanguage.JS
            "ts", "tsx"                      -> VerifierLanguage.TS
            "py", "pyi"                      -> VerifierLanguage.PYTHON
            "rb"                             -> VerifierLanguage.RUBY
            "sh", "bash"                     -> VerifierLanguage.BASH
            "json", "seldaro-cfg"            -> VerifierLanguage.JSON
            "go"                             -> VerifierLanguage.GO
            "rs"                             -> VerifierLanguage.RUST
            else                              -> null
        }
    }

    private suspend fun runVerifier(
        lang: VerifierLanguage,
        path: String,
        content: String,
    ): VerifyOutcome {
        // JSON verifies in-process — fastest path, no platform binary needed.
        if (lang == VerifierLanguage.JSON) return verifyJsonInProcess(content)

        // Checked after the JSON branch, so JSON still verifies where no subprocess can run.
        if (!processRunner.isSupported()) {
            return VerifyOutcome.Skipped("ProcessRunner unavailable on this platform.")
        }

        val command = when (lang) {
            VerifierLanguage.JS     -> listOf("node", "--check", path)
            VerifierLanguage.TS     -> listOf("tsc", "--noEmit", "--skipLibCheck", path)
            VerifierLanguage.PYTHON -> listOf("python3", "-m", "py_compile", path)
            VerifierLanguage.RUBY   -> listOf("ruby", "-c", path)
            VerifierLanguage.BASH   -> listOf("bash", "-n", path)
            // Unreachable, since JSON returns earlier; the branch keeps the when exhaustive.
            VerifierLanguage.JSON   -> error("handled above")
            VerifierLanguage.GO     -> listOf("gofmt", "-e", "-l", path)
            VerifierLanguage.RUST   -> listOf("rustc", "--edition=2021", "--emit=metadata", path)
        }

        val result = try {
            processRunner.execute(
                args = command,
                timeoutMs = perCheckTimeoutMs,
            )
        } catch (t: CancellationException) {
            // Cancellation must reach the caller; the catch-all below would otherwise turn a
            // cancelled coroutine into a Skipped result.
            throw t
        } catch (t: Throwable) {
            return VerifyOutcome.Skipped("Verifier invocation failed: ${t.message ?: t::class.simpleName}")
        }

        // An exit code of -1 means the verifier couldn't be run. Treat that
        // as Skipped rather than as a verification failure.
        if (result.exitCode == -1) {
            // At most 140 characters of stderr go into the reason.
            return VerifyOutcome.Skipped("Verifier binary unavailable: ${result.stderr.take(140)}")
        }
        // Ok requires exit 0 and silence on both streams, except that Go may print on stdout;
        // any other output on exit 0 falls through to Failed.
        if (result.exitCode == 0 && result.stderr.isBlank() &&
            (result.stdout.isBlank() || lang == VerifierLanguage.GO)
        ) {
            return VerifyOutcome.Ok
        }
        // `gofmt -l` lists files that DON'T match formatting — exit=0 with stdout
        // naming the file. That is a style matter, not a syntax error, so it passes above.
        // Any other output on exit=0 is treated as a failure, with that output as the
        // diagnostic text.
        if (result.exitCode == 0) {
            val combined = if (result.stderr.isBlank()) result.stdout else result.stderr
            return VerifyOutcome.Failed(combined)
        }
        // On a non-zero exit, stderr is the diagnostic, with stdout as fallback for tools that
        // report there; if both are blank the error text is empty.
        val combined = if (result.stderr.isBlank()) result.stdout else result.stderr
        return VerifyOutcome.Failed(combined)
    }

    private fun verifyJsonInProcess(content: String): VerifyOutcome =
        try {
            // Only parses; the element is discarded. Any parse error becomes Failed with its
            // message.
            Json.parseToJsonElement(content)
            VerifyOutcome.Ok
        } catch (t: Throwable) {
            VerifyOutcome.Failed(t.message ?: "Invalid JSON.")
        }
}
