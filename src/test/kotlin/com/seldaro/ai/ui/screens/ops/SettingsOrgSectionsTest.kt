/*
 * Checks that Settings shows organisation data read from the backend. The test signs in a user,
 * marks the user paid on the TEAM plan, refreshes the policy manager and upserts a gateway model,
 * all before composing the screen. Settings then loads its sections by itself, so each expected
 * text is polled for instead of being asserted once.
 */
package com.seldaro.ai.ui.screens.ops

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.admin.UpsertGatewayModelRequest
import com.seldaro.ai.ui.screens.SettingsScreen
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.signInAppServices
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import com.seldaro.ai.policy.OrgPolicyManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** Settings shows the organisation's policy, its billing history and its audit log, read from the backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsOrgSectionsTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aTeamPlanSeesItsPolicyInvoicesAndWhatItDid() {
        val koin = startAppGraph()
        val session = signInAppServices(koin, "lead@team.io")
        // The plan is changed before the refresh below, so the refreshed policy can reflect TEAM.
        BackendServer.setPaid(session.userId, "TEAM")
        runBlocking { koin.get<OrgPolicyManager>().refresh() }
        // getOrThrow fails the test at once if the upsert returns a failure; the call is expected
        // to surface later as Gateway model saved.
        runBlocking { GatewayCatalogService(session.credentials, koin.get()).upsert(UpsertGatewayModelRequest("gpt-4o", "GPT-4o", "openai")).getOrThrow() }
        rule.setAppContent { SettingsScreen() }
        // Each text gets its own ten-second wait with substring matching, taken in list order.
        listOf("AI Governance Policy", "Plan & Entitlements", "INV-00001", "2495.0 INR", "Gateway model saved").forEach { text ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
