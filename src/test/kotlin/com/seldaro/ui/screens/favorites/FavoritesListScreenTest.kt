/*
 * Checks that tapping a listed favorite navigates to its product. The screen runs inside a
 * CommerceLoopback whose lambda returns 200 with one favorite, and FavoriteNetwork and an
 * AppNavigator are added next to the storage and auth modules. Main is set to the Swing dispatcher
 * around each test. After a session is stored, the list loads, the test taps Green Tea and reads
 * the arguments recorded for the product route.
 */
package com.seldaro.ui.screens.favorites

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.di.authModule
import com.seldaro.commerce.feature.favorite.network.FavoriteNetwork
import com.seldaro.commerce.feature.pricing.CommerceLoopback
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.di.storageModule
import com.seldaro.ui.navigation.navigator.AppNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.dsl.module

class FavoritesListScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        Dispatchers.setMain(Dispatchers.Swing)
    }

    @After
    fun tearDown() {
        Dispatchers.resetMain()
    }

    @Test
    fun tappingAFavoriteOpensThatProduct() {
        // One favorite, f1, for product p42; p42 is the id the tap must pass on.
        val favorites = """{"status":"SUCCESS","payload":{"favorites":[{"id":"f1","productId":"p42","productName":"Green Tea"}]}}"""
        CommerceLoopback(storageModule, authModule, module {
            single { FavoriteNetwork() }
            single { AppNavigator() }
        }) { 200 to favorites }.use {
            // Stores the session before the screen composes and loads its list.
            AuthHandler.shared().storeSession(SeldaroUser(id = "u1", name = "Ann"), accessToken = "t1")
            rule.setContent { FavoritesListScreen().Content() }

            // The list arrives asynchronously, so the test polls for up to ten seconds until Green
            // Tea appears.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Green Tea").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Green Tea").performClick()
            var args = NavArgs()
            // Relies on getArgs calling back before it returns; otherwise args keeps its default
            // and the productId check fails.
            AppNavigator.shared().getArgs("product") { args = it }
            assertEquals("p42", args.productId)
        }
    }
}
