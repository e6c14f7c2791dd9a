/*
 * Seeds a project, picks Util.kt in the symbol browser and checks that its helper function is
 * listed. The screen reads the AppDataRepository that seedIndex filled in the same Koin graph.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.SymbolBrowserScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SymbolBrowserScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheIndexedSymbolsOfAFile() {
        val koin = startAppGraph()
        seedIndex(koin, "symb")
        rule.setContent { SymbolBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/symb/Util.kt")
        rule.onNodeWithText("src/symb/Util.kt").performClick()
        // Substring matching lets the check pass even when helper is shown with other text around
        // it in the same node.
        rule.waitForText("helper", substring = true)
        rule.onNodeWithText("helper", substring = true).assertIsDisplayed()
    }
}
