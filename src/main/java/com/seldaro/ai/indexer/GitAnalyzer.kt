package com.seldaro.ai.indexer

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner

private const val TAG = "GitAnalyzer"

/**
 * Shell metacharacters, line breaks and NUL that a git argument must not contain.
 */
private val GIT_ARG_FORBIDDEN_CHARS = setOf(';', '|', '&', '$', '(', ')', '`', '>', '<', '!', '\n', '\r', '\u0000')

/**
 * Git analysis helpers — blame, history, diffs, contributors, and file hotspots.
 *
 * Process execution goes through the injected [ProcessRunner]. No raw [ProcessBuilder].
 */
class GitAnalyzer(private val processRunner: ProcessRunner) {

    /**
     * Check if the given directory is the root of (or inside) a Git repository.
     * Returns false for paths that have no `.git` directory or are outside any repo.
     */
    suspend fun isGitRepo(directory: String): Boolean {
        if (!processRunner.isSupported()) return false
        val result = runGit(
            argv = listOf("git", "rev-parse", "--is-inside-work-tree"),
            directory = directory,
            op = "isGitRepo"
        )
        // Both checks are needed: inside a `.git` directory, rev-parse exits 0 but prints "false".
        return result.exitCode == 0 && result.stdout.trim() == "true"
    }

    /**
     * Run `git blame` on [filePath] and return annotated lines.
     * Uses --porcelain for stable, machine-parseable output.
     *
     * Returns empty list if the file is not tracked, the repo has no HEAD, or the
     * platform doesn't support process execution.
     */
    suspend fun blame(filePath: String, directory: String): List<BlameLine> {
        if (!processRunner.isSupported()) return emptyList()
        if (!isValidGitArg(filePath)) {
            Logger.w(TAG, "git blame: rejected invalid filePath='${filePath.take(64)}'")
            return emptyList()
        }
        // `--` separates options from paths so a path like `-malicious` is treated as a file arg,
        // not an option flag. `isValidGitArg` is the secondary defense.
        val result = runGit(
            argv = listOf("git", "blame", "--porcelain", "--", filePath),
            directory = directory,
            op = "blame"
        )
        if (result.exitCode != 0) return emptyList()
        return parsePorcelainBlame(result.stdout)
    }

    /**
     * Get commit history for a specific [filePath] across the repository.
     */
    suspend fun fileHistory(filePath: String, directory: String, limit: Int = 20): List<GitCommit> {
        if (!processRunner.isSupported()) return emptyList()
        if (!isValidGitArg(filePath)) {
            Logger.w(TAG, "git fileHistory: rejected invalid filePath='${filePath.take(64)}'")
            return emptyList()
        }
        // Custom format uses %n separators for robust splitting across special chars in subj.
        val result = runGit(
            argv = listOf(
                "git", "log",
                "--format=%H%n%an%n%ae%n%at%n%s",
                "-n", limit.toString(),
                "--", filePath
            ),
            directory = directory,
            op = "fileHistory"
        )
        if (result.exitCode != 0) return emptyList()
        return parseLogOutput(result.stdout)
    }

    /**
     * Get recent repository history (all files).
     */
    suspend fun repoHistory(directory: String, limit: Int = 50, since: String? = null): List<GitCommit> {
        if (!processRunner.isSupported()) return emptyList()
        val argv = mutableListOf("git", "log", "--format=%H%n%an%n%ae%n%at%n%s")
        sinceArg(since)?.let { argv += it }
        argv += listOf("-n", limit.toString())
        val result = runGit(argv, directory, "repoHistory")
        if (result.exitCode != 0) return emptyList()
        return parseLogOutput(result.stdout)
    }

    /**
     * Get contributor statistics.
     */
    suspend fun contributors(directory: String, since: String? = null): List<GitContributor> {
        if (!processRunner.isSupported()) return emptyList()
        val argv = mutableListOf("git", "shortlog", "-sne")
        sinceArg(since)?.let { argv += it }
        // HEAD is given explicitly because shortlog with no revision reads a log from stdin when
        // stdin is not a terminal.
        argv += "HEAD"
        val result = runGit(argv, directory, "contributors")
        if (result.exitCode != 0) return emptyList()
        return parseShortlog(result.stdout)
    }

    /**
     * Get the most-changed files in the repository.
     * Useful for identifying fragile or high-risk areas.
     */
    suspend fun hotspots(directory: String, limit: Int = 30, since: String? = null): List<FileHotspot> {
        if (!processRunner.isSupported()) return emptyList()
        // The diff filter limits counting to added, copied, deleted, modified, renamed and
        // type-changed files.
        val argv = mutableListOf(
            "git", "log", "--pretty=format:", "--name-only",
            "--diff-filter=ACDMRT"
        )
        sinceArg(since)?.let { argv += it }
        val result = runGit(argv, directory, "hotspots")
        if (result.exitCode != 0) return emptyList()

        // With an empty pretty format, the output is only file paths separated by blank lines.
        // Each path is counted once per commit that touched it, so a file changed in 3 commits
        // scores 3. The sort is stable, so ties keep first-seen order.
        return result.stdout.lines()
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }
            .take(limit)
            .map { FileHotspot(it.first, it.second) }
    }

    /**
     * Return the current branch name for the Git repository at [directory].
     */
    suspend fun currentBranch(directory: String): String? {
        if (!processRunner.isSupported()) return null
        val result = runGit(
            argv = listOf("git", "branch", "--show-current"),
            directory = directory,
            op = "currentBranch"
        )
        if (result.exitCode != 0) return null
        val branch = result.stdout.trim()
        // In a detached HEAD state, --show-current prints nothing, and that is reported as null.
        return if (branch.isEmpty()) null else branch
    }

    /**
     * Return the last commit on HEAD for the repo.
     */
    suspend fun lastCommit(directory: String): GitCommit? =
        repoHistory(directory, limit = 1).firstOrNull()

    /**
     * Get the full detail of a commit: changed files + diff output.
     */
    suspend fun commitDetail(sha: String, directory: String): GitCommitDetail? {
        if (!processRunner.isSupported()) return null
        if (sha.isBlank()) return null
        if (!isValidGitArg(sha)) {
            Logger.w(TAG, "git commitDetail: rejected invalid sha='${sha.take(64)}'")
            return null
        }
        val headerResult = runGit(
            argv = listOf(
                "git", "show", "--name-only",
                "--format=%H%n%an%n%ae%n%at%n%s%n===BODY===%n%b%n===FILES===",
                sha
            ),
            directory = directory,
            op = "commitDetailHeader"
        )
        if (headerResult.exitCode != 0) return null

        val parsed = parseCommitDetailHeader(headerResult.stdout) ?: return null

        // Fetch the diff for the commit.
        val diffResult = runGit(
            argv = listOf("git", "show", "--format=", sha),
            directory = directory,
            op = "commitDetailDiff"
        )
        // A failed diff still returns the parsed header, with an empty diff instead of null.
        return parsed.copy(diff = if (diffResult.exitCode == 0) diffResult.stdout else "")
    }

    // ==================== Internals ====================

    private companion object {
        const val TAG = "GitAnalyzer"
    }

    /**
     * The sha in commitDetail is passed without a `--` separator, so this leading-dash check is
     * what keeps it from being read as an option.
     */
    private fun isValidGitArg(arg: String): Boolean =
        !arg.startsWith("-")

    /**
     * A null or blank value gives no argument. "2 weeks" becomes the single argv element
     * "--since=2 weeks", so the space needs no quoting.
     */
    private fun sinceArg(since: String?): String? = since?.trim()?.takeIf { it.isNotEmpty() }?.let { "--since=$it" }

    /**
     * Every git call goes through here so that any non-zero exit is logged once, with trimmed
     * stderr when there is any. The result is returned unchanged, and each caller decides what a
     * failure means.
     */
    private suspend fun runGit(argv: List<String>, directory: String, op: String): ProcessResult {
        val result = processRunner.executeArgv(argv, directory)
        if (result.exitCode != 0) {
            Logger.w(TAG, "git $op failed (exit=${result.exitCode})${
                result.stderr.trim().takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""
            }")
        }
        return result
    }

    private fun parsePorcelainBlame(output: String): List<BlameLine> {
        val lines = output.lines()
        val result = mutableListOf<BlameLine>()
        var currentSha = ""
        var currentLine = 0
        var currentAuthor = ""
        var currentTime = 0L
        val authorBySha = mutableMapOf<String, String>()
        val timeBySha = mutableMapOf<String, Long>()

        for (line in lines) {
            when {
                // A porcelain header is the 40-hex sha, the original line and the final line. The
                // third field is the line number in the current file.
                line.matches(Regex("^[0-9a-f]{40}\\s+\\d+\\s+\\d+.*")) -> {
                    val parts = line.split("\\s+".toRegex())
                    currentSha = parts[0]
                    currentLine = parts.getOrNull(2)?.toIntOrNull() ?: 0
                    currentAuthor = authorBySha[currentSha] ?: ""
                    currentTime = timeBySha[currentSha] ?: 0L
                }
                // Author and time are recorded per commit, and are reused when that commit's
                // later headers omit them.
                line.startsWith("author ") -> {
                    currentAuthor = line.removePrefix("author ")
                    authorBySha[currentSha] = currentAuthor
                }
                line.startsWith("author-time ") -> {
                    currentTime = line.removePrefix("author-time ").toLongOrNull() ?: 0L
                    timeBySha[currentSha] = currentTime
                }
                // In porcelain output only the content lines start with a tab, so the tab cannot
                // clash with a header key.
                line.startsWith("\t") -> {
                    // Actual line content
                    result += BlameLine(
                        lineNumber = currentLine,
                        commitHash = currentSha.take(8),
                        author = currentAuthor,
                        timestamp = currentTime,
                        content = line.removePrefix("\t")
                    )
                }
            }
        }
        return result
    }

    private fun parseLogOutput(output: String): List<GitCommit> {
        val lines = output.lines().filter { it.isNotEmpty() }
        val result = mutableListOf<GitCommit>()
        var i = 0
        // Records are groups of five non-empty lines: sha, name, email, time, subject. A trailing
        // incomplete group is dropped. For example, 12 lines yield 2 commits and the last 2 lines
        // are ignored.
        while (i + 4 < lines.size) {
            result += GitCommit(
                hash = lines[i],
                authorName = lines[i + 1],
                authorEmail = lines[i + 2],
                timestamp = lines[i + 3].toLongOrNull() ?: 0L,
                message = lines[i + 4]
            )
            i += 5
        }
        return result
    }

    private fun parseCommitDetailHeader(output: String): GitCommitDetail? {
        val lines = output.lines()
        if (lines.size < 6) return null
        val sha = lines[0]
        val author = lines[1]
        val email = lines[2]
        val timestamp = lines[3].toLongOrNull() ?: 0L
        val subject = lines[4]
        // Line 5 should be ===BODY===
        if (lines[5] != "===BODY===") return null

        // indexOf gives -1 when the marker is absent, so the check below rejects both a missing
        // marker and one placed before the body.
        val filesIdx = lines.indexOf("===FILES===")
        if (filesIdx < 6) return null

        // The body is everything between the two markers. The files listed by --name-only come
        // after ===FILES===.
        val body = lines.subList(6, filesIdx).joinToString("\n").trim()
        val files = lines.subList(filesIdx + 1, lines.size)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        return GitCommitDetail(
            hash = sha,
            subject = subject,
            body = body,
            authorName = author,
            authorEmail = email,
            timestamp = timestamp,
            files = files,
            diff = ""
        )
    }

    private fun parseShortlog(output: String): List<GitContributor> {
        val lines = output.lines().filter { it.isNotBlank() }
        val result = mutableListOf<GitContributor>()
        // This matches lines like "12\tName <mail>". The lazy name group stops at the last
        // whitespace before "<". Lines that don't match are skipped.
        val pattern = Regex("^(\\d+)\\s+(.+?)\\s+<(.+?)>$")
        for (line in lines) {
            val trimmed = line.trim()
            val match = pattern.find(trimmed) ?: continue
            result += GitContributor(
                name = match.groupValues[2].trim(),
                email = match.groupValues[3].trim(),
                commitCount = match.groupValues[1].toIntOrNull() ?: 0
            )
        }
        return result
    }
}
