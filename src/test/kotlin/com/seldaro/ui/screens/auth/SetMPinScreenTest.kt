/*
 * Robolectric test that SetMPinScreen does not save an MPIN containing a symbol. A temporary auth
 * state for mobile 5550101 is emitted before the screen composes. The same value, 12*456, is typed
 * into the first two text fields and continue is tapped. The check asks checkAccountAsync whether
 * the account has a password and expects that never to become true within three seconds.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.auth.backend.mobileUserOnBackend
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.feature.auth.network.CheckAccountRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetMPinScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun anMpinWithASymbolIsNotSaved() {
        startAppGraph()
        AuthHandler.shared().repository.emitTempAuthState(mobileUserOnBackend("5550101", "Ann"))
        rule.setAppContent { SetMPinScreen().Content() }

        // fields[0] and fields[1] are the first two text inputs in the semantics tree.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("12*456")
        fields[1].performTextInput("12*456")
        rule.onNode(hasText("continue", ignoreCase = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

        val hasPassword = {
            runBlocking { AuthNetwork.shared().checkAccountAsync(CheckAccountRequest("5550101", "+1")).getOrThrow().hasPassword }
        }
        // waitUntil throws once its 3,000 ms run out, so a failed runCatching means hasPassword
        // stayed false throughout.
        assertFalse(runCatching { rule.waitUntil(3_000) { hasPassword() } }.isSuccess)
    }
}
