package com.seldaro.ai.mcp

import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner

/** Runs `git diff --cached --stat` in the scoped directory. */
private suspend fun buildPackResult(runner: ProcessRunner, scopedDir: IndexedDirectory): ProcessResult =
    runner.executeArgv(listOf("git", "diff", "--cached", "--stat"), scopedDir.path)
