/*
 * Checks HelpScreen's search. Typing PASSWORD keeps the password question and hides the
 * order-tracking one, which shows the match ignores case. Replacing the query with zzz shows No
 * results found.
 */
package com.seldaro.ui.screens.support

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test

class HelpScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun searchKeepsOnlyMatchingQuestionsAndSaysWhenNoneMatch() {
        rule.setContent { HelpScreen().Content() }

        rule.onNode(hasSetTextAction()).performTextInput("PASSWORD")
        rule.onNodeWithText("How do I reset my password?").assertIsDisplayed()
        rule.onNodeWithText("How do I track my order?").assertDoesNotExist()

        // Replacing rather than appending leaves exactly zzz as the query.
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        rule.onNodeWithText("No results found").assertIsDisplayed()
    }
}
