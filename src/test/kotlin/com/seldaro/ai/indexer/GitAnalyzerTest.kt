/*
 * Checks that GitAnalyzer.blame, fed canned porcelain output by a fake ProcessRunner, gives every
 * line the author and time of its own commit. This must hold even when a later block for an
 * already-seen commit carries only its filename.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GitAnalyzerTest {

    @Test
    fun blameKeepsEachCommitsAuthorWhenItsLinesReappear() = runBlocking {
        // These are 40-character placeholder hashes in the shape of full commit ids.
        val a = "a".repeat(40)
        val b = "b".repeat(40)
        // Each block is a header line of hash and line numbers, then metadata, then the
        // tab-prefixed source line. The third block for commit a has no author lines, so blame
        // must recall them from the first block.
        val porcelain = listOf(
            "$a 1 1 1", "author Ann", "author-time 100", "summary one", "filename f.kt", "\tfirst",
            "$b 2 2 1", "author Bob", "author-time 200", "summary two", "filename f.kt", "\tsecond",
            "$a 3 3 1", "filename f.kt", "\tthird",
        ).joinToString("\n")
        // The fake returns the same result for any command, so only the parsing of the output is
        // tested.
        val runner = object : ProcessRunner {
            override suspend fun execute(args: List<String>, workdir: String?, timeoutMs: Long, maxOutputBytes: Long) =
                ProcessResult(0, porcelain, "")
            override fun isSupported() = true
        }

        val blame = GitAnalyzer(runner).blame("f.kt", "/repo")

        // The third line must get Ann and time 100 again, taken from the first block of commit a.
        assertEquals(listOf("Ann" to 100L, "Bob" to 200L, "Ann" to 100L), blame.map { it.author to it.timestamp })
    }
}
