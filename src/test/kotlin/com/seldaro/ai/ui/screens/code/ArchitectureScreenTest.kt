package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.ArchitectureScreen
import com.seldaro.ai.ui.startAppGraph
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
}
