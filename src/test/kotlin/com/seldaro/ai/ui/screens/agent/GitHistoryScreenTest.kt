/*
 * Builds a real git repository in a temporary folder and checks that the git history screen lists
 * its commit, the commit's files and its contributors. The local git helper runs the git command
 * line in that folder, passing a fixed author name and email with -c. Any non-zero exit fails the
 * test through check. Init, add and commit run in that order before the folder is registered and
 * the screen composed, so one commit exists when the analyzer reads it.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.ui.screens.GitHistoryScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GitHistoryScreenTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun listsTheCommitsTheirFilesAndContributorsOfTheIndexedProject() {
        val koin = startAppGraph()
        val dir = tmp.newFolder("proj")
        dir.resolve("Hello.kt").writeText("fun hello() = 1\n")
        // Passing -c on each call sets the author for that call only, so no git config file is
        // needed; waitFor blocks until the process exits.
        fun git(vararg a: String) = check(ProcessBuilder("git", "-c", "user.name=Ada", "-c", "user.email=ada@x.io", *a)
            .directory(dir).start().waitFor() == 0)
        git("init", "-q"); git("add", "."); git("commit", "-q", "-m", "Add hello")
        val repo = koin.get<AppDataRepository>()
        runBlocking { repo.insertDirectory(dir.path, "proj") }
        rule.setContent { GitHistoryScreen(repository = repo, gitAnalyzer = koin.get<GitAnalyzer>()) }
        // The wait is ten seconds because the screen loads history asynchronously; the text is the
        // commit message given to git commit.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Add hello").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Add hello").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Hello.kt").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Contributors").performClick()
        // Exactly one commit was made, so the contributor row must show a count of 1 beside the
        // email passed through -c.
        rule.onNodeWithText("ada@x.io · 1 commits").assertIsDisplayed()
    }
}
