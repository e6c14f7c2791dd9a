/*
 * Checks that seldaroPluralString first shows the bare key items. Once an en cart bundle is
 * registered after composition, it recomposes to the bundle's {count} pattern filled with 3.
 */
package com.seldaro.ui.locale

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test

class StringComposablesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pluralStringShowsABundleThatLoadsAfterItIsComposed() {
        rule.setContent { Text(seldaroPluralString("cart", "items", 3)) }
        rule.onNodeWithText("items").assertExists()

        SeldaroStrings.registerBundle("en", "cart", mapOf("items.other" to "{count} items"))
        rule.onNodeWithText("3 items").assertExists()
    }
}
