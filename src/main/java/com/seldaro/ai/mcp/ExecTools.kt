/*
 * Runs two tools by launching external programs through the dispatcher's processRunner and turning
 * their results into tool results. handleRunTests takes the first indexed directory as its working
 * directory and validates or auto-detects a test command as an argv list. It then runs the command
 * and condenses the output into a pass/fail report. handleFormatFile maps a file extension to a
 * formatter argv and reports success, a missing formatter, or a failure. Both return a plain text
 * result, not an error, when there is no runner or it reports itself unsupported, and all input
 * checks run before anything executes.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Process-execution tools — `run_tests` and `format_file` — as suspend extensions on
 * `ToolDispatcherImpl`.
 */
suspend fun ToolDispatcherImpl.handleRunTests(arguments: JsonObject?): ToolCallResult {
    val runner = processRunner
        ?: return textResult("Test execution not available on this platform.")
    if (!runner.isSupported()) return textResult("Test execution not available on this platform.")

    val filter = arguments?.stringOrNull("filter")
    val dirs = repository.fetchAllDirectories()
    // Only the first directory returned is used, so when several directories are indexed the tests
    // run in whichever one the repository lists first.
    val workingDir = dirs.firstOrNull()?.path
        ?: return errorResult("No indexed directory found. Index a project first.")

    // `filter` must look like a test selector, not a shell fragment: anything outside
    // [A-Za-z0-9_.*] is rejected before it can reach the runner.
    if (filter != null && !TEST_FILTER_REGEX.matches(filter)) {
        return errorResult(
            "Error: 'filter' may only contain [A-Za-z0-9_.*] characters " +
                "(got: '${filter.take(64)}')",
        )
    }

    val rawCommand = arguments?.stringOrNull("command")
    val argv: List<String>
    if (!rawCommand.isNullOrBlank()) {
        // Only allowlisted test runners may be executed.
        val tokens = rawCommand.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val firstRaw = tokens.firstOrNull().orEmpty()
        // The "./" prefix is stripped only for the allowlist check. For example, "./gradlew" is
        // checked as "gradlew", but argv still carries the original "./gradlew".
        val first = firstRaw.removePrefix("./")
        if (first !in ALLOWED_TEST_RUNNERS) {
            return errorResult(
                "Error: 'command' first token must be one of " +
                    "[${ALLOWED_TEST_RUNNERS.joinToString(", ")}] " +
                    "(got: '${firstRaw.take(64)}')",
            )
        }
        // For runners that combine test/run/exec under one binary (npm/pnpm/yarn,
        // cargo, go), require a test-class subcommand so the runner allowlist can't
        // be used to execute arbitrary code.
        val secondToken = tokens.getOrNull(1)
        // This `when` has no else branch, so allowlisted runners that belong to neither set pass
        // with any second token.
        when (first) {
            in NPM_STYLE_TEST_RUNNERS -> if (secondToken == null || secondToken !in NPM_STYLE_ALLOWED_SUBCOMMANDS) {
                return errorResult(
                    "Error: '$first' commands must start with one of " +
                        "[${NPM_STYLE_ALLOWED_SUBCOMMANDS.joinToString(", ")}] " +
                        "(got: '${(first + " " + (secondToken ?: "")).trim()}'). " +
                        "Subcommands like exec/x/dlx/create/init download and run " +
                        "arbitrary packages and are refused.",
                )
            }
            in TEST_ONLY_SUBCOMMAND_RUNNERS -> if (secondToken != "test") {
                return errorResult(
                    "Error: '$first' commands must be '$first test' " +
                        "(got: '${(first + " " + (secondToken ?: "")).trim()}'). " +
                        "'$first run' executes build output (or, for go, can fetch and run " +
                        "a remote module) and is refused.",
                )
            }
        }
        // The filter is appended only for gradle (`--tests "*<filter>*"`) and pytest
        // (`-k <filter>`); other runners must include it in `command` explicitly.
        argv = if (filter == null) {
            tokens
        } else {
            when {
                // This is a substring match on any token, and gradle is tested before pytest. A
                // command containing both gets only `--tests`. For example, filter Foo with
                // "./gradlew test" gives [./gradlew, test, --tests, *Foo*].
                tokens.any { it.contains("gradle") } ->
                    tokens + listOf("--tests", "*$filter*")
                tokens.any { it.contains("pytest") } ->
                    tokens + listOf("-k", filter)
                else -> tokens
            }
        }
    } else {
        val allFiles = repository.listFiles()
        val relPaths = allFiles.map { it.relativePath }.toSet()
        // The middle clause ignores which directory it is looking at. It is true whenever any
        // directory path is non-empty and any file's full path contains "gradlew" but not
        // ".gradle".
        val isGradle = relPaths.any { it == "gradlew" || it.endsWith("/gradlew") } ||
            dirs.any { d ->
                runCatching { d.path.isNotEmpty() }.getOrDefault(false) &&
                    allFiles.any { it.fullPath.contains("gradlew") && !it.fullPath.contains(".gradle") }
            } || relPaths.any { it.endsWith("build.gradle.kts") || it.endsWith("build.gradle") }
        // The first matching branch wins, so a project with both build.gradle and package.json
        // runs gradle. The filter reaches only gradle and pytest here, and npm, cargo and go
        // ignore it.
        argv = when {
            isGradle -> if (filter != null) listOf("./gradlew", "test", "--tests", "*$filter*")
            else listOf("./gradlew", "test")
            relPaths.any { it == "package.json" || it.endsWith("/package.json") } -> listOf("npm", "test")
            // Any .py file anywhere in the index selects pytest, even in a project whose main
            // language is something else.
            relPaths.any { it == "setup.py" || it == "pyproject.toml" || it.endsWith(".py") } ->
                if (filter != null) listOf("pytest", "-k", filter) else listOf("pytest")
            relPaths.any { it == "Cargo.toml" || it.endsWith("/Cargo.toml") } -> listOf("cargo", "test")
            relPaths.any { it == "go.mod" || it.endsWith("/go.mod") } -> listOf("go", "test", "./...")
            else -> return textResult("Could not auto-detect test command. Provide 'command' explicitly.")
        }
    }

    val result = runner.executeArgv(argv, workingDir)
    // Keep the last 200 lines of output, capped at 5000 chars.
    val combined = buildString {
        if (result.stdout.isNotBlank()) append(result.stdout)
        if (result.stderr.isNotBlank()) {
            // The newline separator is added only when stdout was appended first, so stderr alone
            // starts at the beginning.
            if (isNotEmpty()) append('\n')
            append(result.stderr)
        }
    }
    // The last 200 lines are taken before the 5000-char cap, so the cap keeps the end of that
    // window. For example, 200 lines of 40 chars is about 8000 chars, and only the last 5000 are
    // kept.
    val outputText = combined.lines()
        .takeLast(200)
        .joinToString("\n")
        .takeLast(5_000)

    val sb = StringBuilder()
    sb.appendLine("Test command: ${argv.joinToString(" ")}")
    sb.appendLine("Working dir:  $workingDir")
    sb.appendLine("Exit code:    ${result.exitCode}")
    sb.appendLine()
    // PASSED or FAILED depends solely on the exit code, not on what the failure scan below finds.
    sb.appendLine(if (result.exitCode == 0) "Result: PASSED" else "Result: FAILED")
    sb.appendLine()
    if (outputText.isNotBlank()) {
        val lines = outputText.lines()
        // Each line is counted once even if several conditions match it. Because `&&` binds
        // tighter than `||`, the last clause means "> Task :" together with FAILED, which a line
        // containing FAILED already satisfies.
        val failureLines = lines.filter { line ->
            val t = line.trim()
            t.contains("FAILED") || t.contains("FAIL:") ||
                t.contains("AssertionError") || t.contains("expected:") ||
                t.startsWith("E ") || t.contains("> Task :") && t.contains("FAILED")
        }
        if (failureLines.isNotEmpty()) {
            // For example, 25 matching lines print "First 20 failure(s):", then 20 lines, then
            // "... and 5 more".
            sb.appendLine("First ${minOf(failureLines.size, 20)} failure(s):")
            failureLines.take(20).forEach { sb.appendLine("  $it") }
            if (failureLines.size > 20) sb.appendLine("  ... and ${failureLines.size - 20} more")
            sb.appendLine()
        }
        val capped = outputText.take(5_000)
        sb.appendLine("--- Output (capped at 5000 chars) ---")
        sb.appendLine(capped)
    }
    return textResult(sb.toString())
}

suspend fun ToolDispatcherImpl.handleFormatFile(arguments: JsonObject?): ToolCallResult {
    val runner = processRunner
        ?: return textResult("Format execution not available on this platform.")
    if (!runner.isSupported()) return textResult("Format execution not available on this platform.")

    val path = arguments?.stringOrNull("path") ?: return errorResult("'path' required")
    // validateSafePath returns a message when the path is rejected and null when it is accepted,
    // so a non-null value ends the call as an error.
    validateSafePath(path)?.let { return errorResult(it) }

    // The path is passed as a single argv element.
    val rawExt = path.substringAfterLast('.', "")
    val ext = rawExt.lowercase()
    val (argv, language, formatter) = when (ext) {
        "go" -> Triple(listOf("gofmt", "-w", path), "Go", "gofmt (included with Go)")
        "kt", "kts" -> Triple(listOf("ktlint", "--format", path), "Kotlin", "ktlint")
        "ts", "tsx" -> Triple(listOf("prettier", "--write", path), "TypeScript", "prettier")
        "js", "mjs", "cjs", "jsx" -> Triple(listOf("prettier", "--write", path), "JavaScript", "prettier")
        "py" -> Triple(listOf("black", path), "Python", "black")
        "rs" -> Triple(listOf("rustfmt", path), "Rust", "rustfmt")
        "swift" -> Triple(listOf("swift-format", "--in-place", path), "Swift", "swift-format")
        else -> return textResult("No formatter configured for extension '.$rawExt'.")
    }

    // Unlike run_tests, a missing indexed directory is not an error here, and null is passed on to
    // executeArgv as the working directory.
    val workDir = repository.fetchAllDirectories().firstOrNull()?.path
    val result = runner.executeArgv(argv, workDir)

    return when {
        result.exitCode == 0 -> textResult(
            buildString {
                appendLine("Formatted successfully: $path")
                // On success stdout and stderr are joined with no separator, then trimmed, and
                // printed only if anything remains.
                val output = "${result.stdout}${result.stderr}".trim()
                if (output.isNotBlank()) {
                    appendLine()
                    appendLine(output)
                }
            },
        )
        // This branch is reached only for a non-zero exit, since the first branch takes exit code
        // 0. Any stderr containing "not found", in any case, counts as a missing formatter, as
        // does exit code 127, the usual shell code for an unknown command.
        result.stderr.trim().contains("not found", ignoreCase = true) ||
            result.stderr.trim().contains("command not found", ignoreCase = true) ||
            result.exitCode == 127 ->
            textResult("Formatter not found for $language. Install $formatter.")
        else -> textResult(
            buildString {
                // For any other failure the exit code is reported, followed by trimmed stdout and
                // stderr as separate blocks, each shown only when non-blank.
                appendLine("Formatter exited with code ${result.exitCode} for: $path")
                val out = result.stdout.trim()
                if (out.isNotBlank()) { appendLine(); appendLine(out) }
                val err = result.stderr.trim()
                if (err.isNotBlank()) { appendLine(); appendLine(err) }
            },
        )
    }
}
