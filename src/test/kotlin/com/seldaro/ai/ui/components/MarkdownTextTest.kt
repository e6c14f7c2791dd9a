package com.seldaro.ai.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownTextTest {
    @get:Rule val rule = createComposeRule()

    /** A numbered list with blank lines between its items keeps the numbers as written. */
    @Test fun numberedItemsApartKeepTheirNumbers() {
        rule.setContent { MarkdownText("1. Install\n\n2. Run\n\n3. Check") }
        rule.onNodeWithText("2.").assertExists()
        rule.onNodeWithText("3.").assertExists()
    }
}
