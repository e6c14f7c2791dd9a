package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.ArchitectureScreen
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.openFromSidebar
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.startAppGraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchitectureScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsWhatAFileDependsOnAndWhoDependsOnIt() {
        val koin = startAppGraph()
        seedIndex(koin, "arc")
        rule.setContent { ArchitectureScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/arc/Util.kt")
        rule.onNodeWithText("src/arc/Util.kt").performClick()
        rule.waitForText("Depended on by (1)")
        rule.onAllNodesWithText("src/arc/App.kt").assertCountEquals(2) // in the file list and as the dependent
        rule.onNodeWithText("Depends on (0)").assertExists()
    }

    /** From the sidebar: once a file edited on disk is re-indexed by the watcher, the file importing it still depends on it. */
    @Test fun anEditOnDiskKeepsTheDependenciesOfTheFilesImportingIt() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        val dir = seedIndex(koin, "arw")
        val repo = koin.get<AppDataRepository>()
        rule.setApp()
        rule.openFromSidebar("INTELLIGENCE")
        rule.click("Architecture")
        rule.waitForText("src/arw/App.kt")
        Thread.sleep(3_000) // the watcher registers the project's folders
        File(dir.path, "src/arw/Util.kt").appendText("// edited\n")
        rule.waitUntil(60_000) { runBlocking { repo.searchText("edited", dir.id, null, 10).isNotEmpty() } }
        Thread.sleep(3_000)
        rule.onNodeWithText("src/arw/App.kt").performClick()
        rule.waitForText("Depends on (", substring = true)
        rule.onAllNodesWithText("Depends on (0)").assertCountEquals(0)
    }

    /** With Code Home and Architecture opened, one edit on disk leaves one row per file when Architecture is reopened. */
    @Test fun anEditOnDiskLeavesOneRowPerFile() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        val dir = seedIndex(koin, "ard")
        val repo = koin.get<AppDataRepository>()
        fun openArchitecture() {
            rule.click("Architecture")
            rule.waitForText("src/", substring = true)
            // Once several projects are indexed, each has a chip.
            if (rule.onAllNodesWithText("ard").fetchSemanticsNodes().isNotEmpty()) rule.click("ard")
            rule.waitForText("src/ard/App.kt")
        }
        rule.setApp() // opens on Code Home
        rule.openFromSidebar("Projects")
        // The Intelligence section stays open once an earlier test has opened it.
        if (rule.onAllNodesWithText("Architecture").fetchSemanticsNodes().isEmpty()) rule.click("INTELLIGENCE")
        openArchitecture()
        Thread.sleep(3_000) // the watcher registers the project's folders
        File(dir.path, "src/ard/Util.kt").appendText("// edited\n")
        rule.waitUntil(60_000) { runBlocking { repo.searchText("edited", dir.id, null, 10).isNotEmpty() } }
        Thread.sleep(3_000)
        rule.click("Projects")
        rule.waitForText("Add a project, pick the one", substring = true)
        openArchitecture()
        rule.onAllNodesWithText("src/ard/Util.kt").assertCountEquals(1)
    }
}
