/*
 * Composes UpgradeRequiredScreen for a signed-in user with a workspace. It backs the screen with a
 * KtorSubscriptionRepository built from the Koin graph that startShellGraph returns, and checks
 * that tapping Upgrade to Pro opens exactly one address on the billing checkout path.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.auth.KtorSubscriptionRepository
import com.seldaro.ai.ui.screens.UpgradeRequiredScreen
import io.ktor.client.HttpClient
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After the trial, the pricing screen starts a Pro checkout on the billing stand-in and opens its page. */
@RunWith(RobolectricTestRunner::class)
class UpgradeRequiredScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun upgradeToProOpensTheCheckoutPage() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp { UpgradeRequiredScreen(repository = KtorSubscriptionRepository(koin.get(), koin.get<HttpClient>())) }
        rule.waitForText("Your free trial has ended")
        rule.click("Upgrade to Pro")
        // The checkout request finishes asynchronously, so the test polls openedUris for up to ten
        // seconds; single() then fails if more than one page was opened.
        rule.waitUntil(10_000) { openedUris.isNotEmpty() }
        assertTrue(openedUris.single(), openedUris.single().contains("/__billing/checkout/"))
    }
}
