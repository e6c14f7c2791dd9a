/*
 * Seeds a project, searches it for helper and opens the Util.kt hit. The hit is listed under its
 * project-relative path, src/srch/Util.kt, but onOpenResult must receive the full path joined to
 * the project root, dir.path.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.ui.screens.SearchScreen
import com.seldaro.ai.ui.startAppGraph
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchesTheIndexAndOpensAHit() {
        val dir = seedIndex(startAppGraph(), "srch")
        var opened: String? = null
        // The callback's second argument is ignored; only the path is recorded.
        rule.setContent { SearchScreen(onOpenResult = { path, _ -> opened = path }) }
        rule.onNodeWithText("Search files…").performTextInput("helper")
        rule.waitForText("src/srch/Util.kt")
        rule.onNodeWithText("src/srch/Util.kt").performClick()
        assertEquals(File(dir.path, "src/srch/Util.kt").path, opened)
    }
}
