package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.CodeBrowserScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeBrowserScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun opensAFileWithItsOutlineAndCode() {
        val koin = startAppGraph()
        seedIndex(koin, "cbr")
        rule.setContent { CodeBrowserScreen(repository = koin.get<AppDataRepository>()) }
        rule.waitForText("src/cbr/Util.kt")
        rule.onNodeWithText("src/cbr/Util.kt").performClick()
        rule.waitForText("SYMBOL OUTLINE (2)")
        rule.onNodeWithText("package cbr", substring = true).assertIsDisplayed()
    }
}
