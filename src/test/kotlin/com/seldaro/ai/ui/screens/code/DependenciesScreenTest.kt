/*
 * Checks the dependency view in both directions on the seeded project, where App.kt holds the
 * single line import dep.Util. Selecting App.kt should list one import. Selecting Util.kt from
 * there should then list one importer.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.DependenciesScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DependenciesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsTheImportsOfAFileAndWhoImportsIt() {
        val koin = startAppGraph()
        seedIndex(koin, "dep")
        rule.setContent { DependenciesScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/dep/App.kt")
        rule.onNodeWithText("src/dep/App.kt").performClick()
        // The count of 1 comes from App.kt's single import line.
        rule.waitForText("Imports (1)")
        rule.onNodeWithText("dep.Util").assertIsDisplayed()
        rule.onNodeWithText("src/dep/Util.kt").performClick()
        // Only App.kt imports Util, so its importer count is 1. waitUntil throws on timeout, which
        // fails the test if the heading never appears.
        rule.waitForText("Imported By (1)")
    }
}
