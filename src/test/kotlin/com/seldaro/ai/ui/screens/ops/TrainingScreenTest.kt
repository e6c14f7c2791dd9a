package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.rememberHubLookup
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.ui.screens.training.TrainingRoute
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainingScreenTest {
    @get:Rule val rule = createComposeRule()

    // Android trains on a remote host only: adding one opens the runs screen on it (the host itself is outside).
    @Test fun addingARemoteTargetOpensTheRunsScreen() {
        val targets = startAppGraph().get<TrainingTargetsStore>()
        targets.targets.value.forEach { targets.remove(it.name) } // the app's settings outlive a run
        rule.setAppContent { TrainingRoute(rememberTrainingEnvironment(rememberHubLookup()), onChatWith = {}) }
        rule.onNodeWithTag("ai.training.desktopOnly").assertExists()
        rule.onNodeWithTag("ai.training.addTarget").performClick()
        rule.onNodeWithTag("ai.training.addTarget.name").performTextInput("gx10")
        rule.onNodeWithTag("ai.training.addTarget.confirm").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("ai.training.root").fetchSemanticsNodes().isNotEmpty() }
    }
}
