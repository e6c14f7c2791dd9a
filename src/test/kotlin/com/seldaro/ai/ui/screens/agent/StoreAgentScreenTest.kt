/*
 * Exercises the store agent screen against the stub backend through CommerceAgentService. Each
 * test signs in, seeds return requests with callBackend, provisions the agent and saves a refund
 * policy. It then composes the screen with the main clock's auto-advance turned off. From then on,
 * time moves only through stepUntil, which sleeps 50 ms and advances one frame per turn until its
 * condition holds or 30 seconds pass. The first test follows one refund through approval into the
 * activity ledger. The second checks that the policy preview counts the same refunds a fired
 * trigger records.
 */
package com.seldaro.ai.ui.screens.agent

import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.callBackend
import com.seldaro.ai.ui.signInAppServices
import com.seldaro.ai.commerce.CommerceAgentPolicy
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.seldaro.ai.commerce.formatMinor
import org.junit.Assert.assertEquals
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.screens.StoreAgentScreen
import com.seldaro.ai.ui.startAppGraph
import io.ktor.client.HttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAgentScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aFiredTriggerQueuesARefundForApprovalAndTheApprovalLandsInActivity() {
        val koin = startAppGraph()
        val session = signInAppServices(koin, "keeper@shop.io")
        // refundAmount is in minor units, and 250,000 is above requiresApprovalAboveMinor of
        // 100,000, so the test expects this refund to wait in the approvals queue.
        session.callBackend("POST", "/api/return/request/CREATE", """{"orderId":"ord-7","status":"APPROVED","refundAmount":250000}""")
        val service = CommerceAgentService(session.credentials, koin.get<HttpClient>())
        runBlocking {
            // getOrThrow turns a failed Result into an exception, so a setup failure stops the
            // test here and not at a later UI wait.
            service.provisionAgent().getOrThrow()
            service.savePolicy(CommerceAgentPolicy(enabled = true, autoApproveUnderMinor = 10_000, requiresApprovalAboveMinor = 100_000, allowedActions = setOf("refund"))).getOrThrow()
            // single() throws unless provisioning left exactly one trigger, and that trigger's id
            // is the one fired.
            service.fireTrigger(service.state.value.triggers.single().id).getOrThrow()
        }
        // With auto-advance off, composition moves only when stepUntil advances a frame, while the
        // service's work runs in real time between frames.
        rule.mainClock.autoAdvance = false
        rule.setAppContent { StoreAgentScreen(service) }
        stepUntilShown("Approvals (1)")
        rule.onNodeWithText("Approvals (1)").performClick()
        stepUntilShown("Approve")
        rule.onNodeWithText("Approve").performClick()
        stepUntilShown("Approve this action?")
        // Once the dialog is open, two nodes read Approve; onLast takes the later one in the tree,
        // the dialog's confirm button.
        rule.onAllNodesWithText("Approve").onLast().performClick()
        stepUntilShown("No pending approvals")
        // The dialog closes once the decision's refresh of the ledger is in; a tap before that lands on the dialog.
        stepUntil { rule.onAllNodesWithText("Approve this action?").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Activity").performClick()
        stepUntilShown("approved")
        rule.onNodeWithText("approved").assertExists()
        rule.onNodeWithText("Policy & caps").performClick()
        stepUntilShown("Save policy")
    }

    @Test fun thePreviewCountsTheRefundsAFiredTriggerMakes() {
        val koin = startAppGraph()
        val session = signInAppServices(koin, "mixed@shop.io")
        // Two returns only requested, one approved, one received; each under the auto-approve line.
        listOf("REQUESTED" to 6_100, "REQUESTED" to 6_200, "APPROVED" to 6_300, "RECEIVED" to 6_400).forEach { (status, amount) ->
            session.callBackend("POST", "/api/return/request/CREATE", """{"orderId":"ord-$amount","status":"$status","refundAmount":$amount}""")
        }
        // This key is set in the same credentials map the service is built on, before the service
        // is created.
        session.credentials["pack_commerce_api_key"] = "pk_commerce_shop" // as Settings → Domain Packs saves it
        val service = CommerceAgentService(session.credentials, koin.get<HttpClient>())
        runBlocking {
            service.provisionAgent().getOrThrow()
            service.savePolicy(CommerceAgentPolicy(enabled = true, autoApproveUnderMinor = 10_000, requiresApprovalAboveMinor = 100_000, allowedActions = setOf("refund"))).getOrThrow()
        }
        rule.mainClock.autoAdvance = false
        rule.setAppContent { StoreAgentScreen(service) }
        stepUntil { service.state.value.summary != null }
        rule.onNodeWithText("Policy & caps").performClick()
        stepUntilShown("Preview on current returns")
        rule.onNodeWithText("Preview on current returns").performSemanticsAction(SemanticsActions.OnClick)
        stepUntilShown("returns considered.", substring = true)
        // All four order ids start with ord-6, so this counts every return line the preview
        // listed; the expected 2 are the approved and received ones.
        val previewed = rule.onAllNodesWithText("return for order ord-6", substring = true).fetchSemanticsNodes().size
        assertEquals(2, previewed)
        rule.onNodeWithText("Triggers").performClick()
        stepUntilShown("Test fire")
        rule.onNodeWithText("Test fire").performSemanticsAction(SemanticsActions.OnClick)
        stepUntilShown("Fire now")
        rule.onNodeWithText("Fire now").performSemanticsAction(SemanticsActions.OnClick)
        stepUntilShown("Triggered agent execution")
        // A tap before the dialog has gone lands on the dialog.
        stepUntil { rule.onAllNodesWithText("Fire now").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Activity").performClick()
        stepUntilShown("ACTION LEDGER (", substring = true)
        // The two the preview counted, and not the requested ones.
        rule.onNodeWithText("ACTION LEDGER ($previewed)").assertExists()
        // formatMinor is the same formatter the screen uses, so these assert the two amounts whose
        // returns were approved or received.
        rule.onNodeWithText(formatMinor(6_300)).assertExists()
        rule.onNodeWithText(formatMinor(6_400)).assertExists()
    }

    /**
     * substring is passed as onAllNodesWithText's second argument.
     */
    private fun stepUntilShown(text: String, substring: Boolean = false) = stepUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * done is checked before every step; when the deadline passes, this returns quietly and the
     * next assertion or click reports the failure.
     */
    private fun stepUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, since the main clock moves only when this loop advances
        // it.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // The sleep gives background coroutines real time to finish, and advanceTimeByFrame
            // lets recomposition pick up their results.
            Thread.sleep(50); rule.mainClock.advanceTimeByFrame()
        }
    }
}
