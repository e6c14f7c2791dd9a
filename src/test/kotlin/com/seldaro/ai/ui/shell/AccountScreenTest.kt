package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import com.russhwolf.settings.Settings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account: the appearance picked is kept, and signing out goes back to the sign-in gate. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun picksAnAppearanceAndSignsOut() {
        val settings = startShellGraph().get<Settings>()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.openFromSidebar("Account")
        rule.waitForText("APPEARANCE")
        rule.click("Dark")
        rule.waitForIdle()
        assertEquals("dark", settings.getStringOrNull("app_appearance"))

        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Sign out"))
        rule.click("Sign out")
        rule.waitForText("Sign out?")
        rule.click("Sign out", last = true)
        rule.waitForText("Send sign-in code")
    }
}
