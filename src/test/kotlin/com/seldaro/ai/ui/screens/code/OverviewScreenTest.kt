/*
 * Covers adding and removing projects. The first test uses the overview screen's add dialog to
 * index a freshly written project, then checks the path that onOpenProject reports when the
 * project is opened. The second runs the full app shell, seeds a project and removes it from the
 * Projects screen. It then expects the repository's file, symbol and chunk totals to return to
 * their earlier values.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.openFromSidebar
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import kotlinx.coroutines.runBlocking
import com.seldaro.ai.ui.screens.OverviewScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun addsAndIndexesAProjectThenOpensIt() {
        val koin = startAppGraph()
        val root = writeProject("ovw")
        // Holds the path the screen hands back when a project card is opened.
        var opened: String? = null
        rule.setContent { OverviewScreen(fileSystem = koin.get<FileSystem>(), onOpenProject = { opened = it }) }
        rule.onNodeWithContentDescription("Add project").performClick()
        rule.onNodeWithText("Directory path").performTextInput(root.path)
        rule.onNodeWithText("Add & Index").performClick()
        // writeProject creates three files, so the card reads 3 files once indexing has finished.
        rule.waitForText("3 files")
        rule.onNodeWithText("ovw").performClick()
        assertEquals(root.path, opened)
    }

    /** Removing a project from the app's Projects screen drops its symbols and chunks, not only its files. */
    @Test fun removingAProjectDropsItsSymbolsAndChunks() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        val repo = koin.get<AppDataRepository>()
        // All three counts are read into one list, so a single equality check covers files,
        // symbols and chunks.
        fun totals() = runBlocking { listOf(repo.totalFileCount(), repo.totalSymbolCount(), repo.totalChunkCount()) }
        // The baseline is read before seeding, so the final check compares against whatever the
        // signed-in workspace already holds rather than against zero.
        val before = totals()
        seedIndex(koin, "ovr")
        rule.setApp()
        rule.openFromSidebar("Projects")
        rule.waitForText("ovr")
        // Fires the node's OnClick semantics action directly instead of sending a touch gesture.
        rule.onNodeWithContentDescription("Remove ovr").performSemanticsAction(SemanticsActions.OnClick)
        // With last = true, the final node labelled Remove is clicked, and the test relies on that
        // node being the confirmation.
        rule.click("Remove", last = true)
        // Passes only when all three totals are back at their baseline, which means the symbols
        // and chunks went as well as the files.
        rule.waitUntil(5_000) { totals() == before }
    }
}
