/*
 * Checks that applying an agent's proposed edit rewrites the file on disk. A temporary file is
 * written with the edit's original text. The edit is then staged in the pending-edits store from
 * the app graph, before the screen is composed. The screen is built on the repository and file
 * system from that same graph and driven through Open and Apply. The file is read only once the
 * empty-state text shows that no edits remain.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.screens.AgentSessionScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentSessionScreenTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun appliesTheAgentsProposedEditToTheFile() {
        val koin = startAppGraph()
        // The file's text equals the edit's third argument, so the file matches the content the
        // edit was made against.
        val file = tmp.newFile("Main.kt").apply { writeText("fun main() {}\n") }
        koin.get<PendingEditsStore>().stage(
            PendingEdit("e1", file.path, "fun main() {}\n", "fun main() = println(1)\n", "print one", 0L)
        )
        rule.setContent { AgentSessionScreen(repository = koin.get<AppDataRepository>(), fs = koin.get<FileSystem>(), onNavigate = {}) }
        rule.onNodeWithText("Open").performClick()
        // waitUntil polls the semantics tree for up to 5 seconds, and the file path appearing
        // marks that the opened edit is shown.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(file.path).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Apply").performClick()
        // The empty-state text is the signal that the apply has finished, so reading the file
        // before it could see the old text.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No pending edits", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("fun main() = println(1)\n", file.readText())
    }
}
