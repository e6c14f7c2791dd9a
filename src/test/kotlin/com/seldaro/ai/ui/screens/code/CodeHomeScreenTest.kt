/*
 * Checks that tapping a recent project on the code home screen makes it the active project and
 * navigates to the agent session. The seeded project's name and file count appear on the screen. A
 * click on the name must set WorkspaceState's active path and pass AGENT_SESSION to onNavigate.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.CodeHomeScreen
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.workspace.WorkspaceState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeHomeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun reopensARecentProjectInTheAgentSession() {
        val koin = startAppGraph()
        val dir = seedIndex(koin, "cdh")
        // went records the last item handed to onNavigate, and stays null if the screen never
        // navigates.
        var went: SidebarItem? = null
        rule.setContent { CodeHomeScreen(fileSystem = koin.get<FileSystem>(), onNavigate = { went = it }) }
        rule.waitForText("3 files")
        rule.onNodeWithText("cdh").performClick()
        // The click must both activate the project path and navigate, so the two assertions check
        // both effects.
        assertEquals(dir.path, koin.get<WorkspaceState>().activeProjectPath.value)
        assertEquals(SidebarItem.AGENT_SESSION, went)
    }
}
