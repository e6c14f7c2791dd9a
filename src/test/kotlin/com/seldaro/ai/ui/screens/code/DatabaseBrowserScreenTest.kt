/*
 * Drives the database browser against a project seeded by seedIndex. It picks the Symbols table,
 * waits for the seeded helper function to show, then types a search and checks that the rows
 * narrow. seedIndex runs to completion inside runBlocking before setContent, so the rows are
 * already stored when the screen is composed from the same graph's AppDataRepository.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.DatabaseBrowserScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseBrowserScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchesTheSymbolsTable() {
        val koin = startAppGraph()
        seedIndex(koin, "dbb")
        rule.setContent { DatabaseBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.onNodeWithText("Symbols").performClick()
        rule.waitForText("helper")
        rule.onNodeWithText("Search…").performTextInput("Base")
        // Only Util.kt declares helper, so filtering on Base should drop that row. The test polls
        // for up to 5 s until no node reads helper.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("helper").fetchSemanticsNodes().isEmpty() }
        // Base.kt's path should stay because that file declares the Base class.
        rule.onNodeWithText("src/dbb/Base.kt").assertIsDisplayed()
    }
}
