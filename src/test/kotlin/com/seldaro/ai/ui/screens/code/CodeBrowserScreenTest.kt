/*
 * Tests the code browser's file view and its language filter. Each test seeds one or more projects
 * with seedIndex. Two tests also add a Python file and re-index so a python chip appears. One test
 * reaches the screen through the app shell's sidebar with that project opened in WorkspaceState.
 * The other two compose the screen directly on the repository. A picked language narrows the file
 * list. Switching projects must drop that language, so the new project's Kotlin file shows again.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.ui.screens.CodeBrowserScreen
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.openFromSidebar
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.workspace.WorkspaceState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeBrowserScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun opensAFileWithItsOutlineAndCode() {
        val koin = startAppGraph()
        seedIndex(koin, "cbr")
        rule.setContent { CodeBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/cbr/Util.kt")
        rule.onNodeWithText("src/cbr/Util.kt").performClick()
        // The outline count comes from the symbols indexed for the seeded Util.kt.
        rule.waitForText("SYMBOL OUTLINE (2)")
        rule.onNodeWithText("package cbr", substring = true).assertIsDisplayed()
    }

    /** From the app's sidebar, a language chip narrows the open project's file list to that language. */
    @Test fun languageChipNarrowsTheFileList() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        val dir = seedIndex(koin, "cbz")
        // mkdirs comes first because the tools folder does not exist yet, and writeText would fail
        // without it.
        File(dir.path, "tools/run.py").apply { parentFile.mkdirs(); writeText("def run():\n    return 1\n") }
        // Indexing again after adding the file puts it in the index; with one Python file, the
        // chip reads python (1).
        runBlocking { koin.get<FileIndexer>().indexDirectory(dir) }
        // Opening the project in the shared WorkspaceState makes it the one the shell's code
        // browser lists.
        koin.get<WorkspaceState>().openProject(dir.path)
        rule.setApp()
        rule.openFromSidebar("INTELLIGENCE")
        rule.click("Code Browser")
        rule.waitForText("python (1)")
        rule.click("python (1)")
        // Under the python filter, the Kotlin file must vanish while the Python file stays.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("src/cbz/Util.kt").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("tools/run.py").assertIsDisplayed()
        // clear resets the shared WorkspaceState so later tests start with no open project; it is
        // skipped if an assertion above fails.
        koin.get<WorkspaceState>().clear()
    }

    /** A language picked in one project is dropped on switching to another, whose files then show. */
    @Test fun switchingProjectDropsTheLanguageFilter() {
        val koin = startAppGraph()
        val dir = seedIndex(koin, "cbl")
        File(dir.path, "tools/run.py").apply { parentFile.mkdirs(); writeText("def run():\n    return 1\n") }
        runBlocking { koin.get<FileIndexer>().indexDirectory(dir) }
        // A second project is seeded so that a project chip exists to switch to.
        seedIndex(koin, "cbm")
        rule.setContent { CodeBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("cbl")
        rule.click("cbl")
        rule.waitForText("python (1)")
        rule.click("python (1)")
        // Waiting for the Kotlin file to go confirms the filter is active before the switch.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("src/cbl/Util.kt").fetchSemanticsNodes().isEmpty() }
        rule.click("cbm")
        // Seeing the Kotlin file of the second project shows that the python filter did not carry
        // over.
        rule.waitForText("src/cbm/Util.kt")
    }
}
