package com.seldaro.ai.ui.screens.agent

import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.screens.AgentSessionScreen
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceLayoutTest {
    @get:Rule val rule = createComposeRule()

    /** At a phone's width one pane shows at a time behind a Files/Editor/Chat bar; at a wide width all three stand side by side. */
    @Test fun workspaceFollowsTheWidth() {
        val koin = startAppGraph()
        var phone by mutableStateOf(true)
        rule.setAppContent {
            // The Activity composes on a Looper thread, as the Preview panel's WebView requires; the desktop rule's UI thread has none.
            if (Looper.myLooper() == null) Looper.prepare()
            Box(if (phone) Modifier.width(360.dp) else Modifier.fillMaxSize()) {
                AgentSessionScreen(repository = koin.get<AppDataRepository>(), fs = koin.get<FileSystem>(), onNavigate = {})
            }
        }
        rule.onNodeWithText("EXPLORER").assertDoesNotExist()
        rule.onNodeWithText("Files").performClick()
        rule.onNodeWithText("EXPLORER").assertExists()
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText("Message...", substring = true).assertExists()
        rule.onNodeWithText("EXPLORER").assertDoesNotExist()

        phone = false // the rule's 1024 dp window
        rule.onNodeWithText("EXPLORER").assertExists()
        rule.onNodeWithText("Message...", substring = true).assertExists()
        rule.onNodeWithText("Preview").performClick()
        rule.onNodeWithText("http://localhost:3000").assertExists()
        rule.onNodeWithText("Files").assertDoesNotExist()
    }
}
