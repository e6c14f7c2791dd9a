package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.ui.screens.models.ModelsHubScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsHubScreenTest {
    @get:Rule val rule = createComposeRule()

    // Downloading needs the model host, which is outside; the job here is listing what can be downloaded.
    @Test fun listsTheOnDeviceModelsToDownload() {
        startAppGraph()
        rule.setAppContent { ModelsHubScreen() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("qwen2_5-coder-1_5b-q4_k_m").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Download").onFirst().assertExists()
    }
}
