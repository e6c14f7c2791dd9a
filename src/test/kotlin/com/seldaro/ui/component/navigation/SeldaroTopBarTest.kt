/*
 * Checks that SeldaroTopBar shows its title and that one tap on the icon described as Back calls
 * onBack exactly once.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class SeldaroTopBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTitleAndBackArrowCallsOnBack() {
        var backs = 0
        rule.setContent { SeldaroTopBar(title = "Orders", onBack = { backs++ }) }

        rule.onNodeWithText("Orders").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }
}
