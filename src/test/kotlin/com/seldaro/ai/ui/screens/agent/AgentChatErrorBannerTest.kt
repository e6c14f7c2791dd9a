package com.seldaro.ai.ui.screens.agent

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.AppSession
import com.seldaro.ai.ui.callBackend
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.openFromSidebar
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.shell.waitForText
import com.seldaro.ai.viewmodel.AgentViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ollama.OllamaServer

/** The chat's banner tells why a turn did nothing: refused by the org policy, or its provider unreachable. */
@RunWith(RobolectricTestRunner::class)
class AgentChatErrorBannerTest {
    @get:Rule val rule = createComposeRule()

    private fun send(text: String) {
        rule.onNodeWithText("Message...", substring = true).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun aRefusedOrFailedTurnShowsWhyInTheBanner() {
        val koin = startShellGraph()
        signedInUserWithWorkspace("kai@example.com")
        val credentials = koin.get<CredentialStorage>()
        credentials["ollama_base_url"] = "http://127.0.0.1:${OllamaServer.start(port = 0)}"
        // The org's admin allows only Ollama; the app reads the policy once signed in.
        AppSession("", credentials["access_token"]!!, credentials)
            .callBackend("PUT", "/api/ai/policy", """{"providerAllowlist":["ollama"]}""")
        rule.setApp()
        rule.openFromSidebar("Chat")
        rule.waitUntil(20_000) { koin.get<OrgPolicyManager>().policy.value?.providerAllowlist == listOf("ollama") }

        // Through the peer mesh, with its model picked: the policy refuses the turn.
        val vm = koin.get<AgentViewModel>()
        rule.click("Seldaro Local")
        rule.click("AI Mesh (peer)", last = true)
        rule.waitUntil(20_000) { vm.currentProvider.value?.identifier == "mesh" && vm.selectedModel.value.isNotEmpty() }
        rule.click(vm.selectedModel.value)
        rule.click("Llama 3.1 8B (mesh)", last = true)
        send("Explain the build")
        rule.waitForText("policy refused the request", 20_000)
        rule.waitForText("does not allow the provider 'mesh'. Allowed: ollama.")
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("policy refused", substring = true).fetchSemanticsNodes().isEmpty() }

        // On Ollama, with its model picked, and the Ollama server gone: the turn fails and says why.
        rule.click("AI Mesh (peer)")
        rule.click("Ollama (Local)", last = true)
        rule.waitForText("qwen2.5:0.5b", 20_000)
        rule.click("qwen2.5:0.5b")
        rule.click("qwen2.5:0.5b", last = true)
        OllamaServer.stop()
        send("Explain the build")
        rule.waitForText("Failed to connect", 30_000)
    }
}
