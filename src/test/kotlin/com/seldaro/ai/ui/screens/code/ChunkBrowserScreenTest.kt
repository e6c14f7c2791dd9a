/*
 * Seeds an index with seedIndex, composes the chunk browser on the app graph's repository, opens
 * the seeded Util.kt and checks that a chunk naming helper is displayed.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.ChunkBrowserScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkBrowserScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheChunksOfAFile() {
        val koin = startAppGraph()
        seedIndex(koin, "chnk")
        rule.setContent { ChunkBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/chnk/Util.kt")
        // The name passed to seedIndex appears in the file path, which keeps this project's rows
        // apart from those of other tests.
        rule.onNodeWithText("src/chnk/Util.kt").performClick()
        rule.waitForText("helper")
        rule.onNodeWithText("helper").assertIsDisplayed()
    }
}
