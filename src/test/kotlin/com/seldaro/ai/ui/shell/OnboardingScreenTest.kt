package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Setup Guide needs the desktop MCP server; on Android it points to the desktop app's download. */
@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun pointsToTheDesktopDownload() {
        startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.openFromSidebar("Setup Guide")
        rule.waitForText("Not available on this platform")
        rule.click("Download the desktop app")
        assertEquals(listOf("https://ai.product.example/download/"), openedUris)
    }
}
