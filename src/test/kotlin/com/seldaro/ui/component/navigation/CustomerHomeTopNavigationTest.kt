/*
 * Checks that CustomerHomeTopNavigation shows an icon for each supplied action. Tapping the add,
 * edit and cart icons must call the matching callbacks once each, in tap order. The composable
 * runs inside a CommerceLoopback built from the storage, auth and commerce modules, with a lambda
 * that returns 404 and an empty string. use closes the loopback when the block ends.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.seldaro.auth.di.authModule
import com.seldaro.commerce.di.commerceModule
import com.seldaro.commerce.feature.pricing.CommerceLoopback
import com.seldaro.storage.di.storageModule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class CustomerHomeTopNavigationTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun suppliedActionsShowTheirIcons() {
        CommerceLoopback(storageModule, authModule, commerceModule) { 404 to "" }.use {
            val taps = mutableListOf<String>()
            rule.setContent {
                CustomerHomeTopNavigation(
                    onClickAdd = { taps += "add" },
                    onClickEdit = { taps += "edit" },
                    onClickCart = { taps += "cart" },
                )
            }

            rule.onNodeWithContentDescription("add new items").performClick()
            rule.onNodeWithContentDescription("edit item").performClick()
            rule.onNodeWithContentDescription("cart").performClick()
            // taps keeps the calls in order, so this also shows that no tap fired another action's
            // callback.
            assertEquals(listOf("add", "edit", "cart"), taps)
        }
    }
}
