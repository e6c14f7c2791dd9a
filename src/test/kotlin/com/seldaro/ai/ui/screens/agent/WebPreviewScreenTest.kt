package com.seldaro.ai.ui.screens.agent

import com.seldaro.ai.ui.setAppContent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.ai.ui.screens.WebPreviewScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebPreviewScreenTest {
    @get:Rule val rule = createComposeRule()

    /** Robolectric's WebView loads nothing: the test goes up to handing the typed address to it. */
    @Test fun opensTheBrowserPreviewAndTakesAnAddress() {
        startAppGraph()
        rule.setAppContent {
            // The Activity composes on a Looper thread, as Android's WebView requires; the desktop rule's UI thread has none.
            if (Looper.myLooper() == null) Looper.prepare()
            WebPreviewScreen()
        }
        rule.onNodeWithText("http://localhost:3000").performTextReplacement("http://127.0.0.1:8080/")
        rule.onNodeWithText("http://127.0.0.1:8080/").performImeAction()
        rule.onNodeWithText("http://127.0.0.1:8080/").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").assertIsNotEnabled()
    }
}
