package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** A new user passes the gates App() puts before the shell: email code, workspace setup, profile name. */
@RunWith(RobolectricTestRunner::class)
class SignInGatesTest {
    @get:Rule val rule = createComposeRule()

    private fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newUserSignsInSetsUpAWorkspaceNamesThemselvesAndReachesTheShell() {
        startShellGraph()
        rule.setApp()
        waitForTag("ai.auth.email.field")
        rule.onNodeWithTag("ai.auth.email.field").performTextInput("ann@example.com")
        rule.onNodeWithTag("ai.auth.email.submit").performClick()
        rule.waitForText("Enter the code")
        rule.onNodeWithTag("ai.auth.otp.field").performTextInput(BackendServer.lastOtp("ann@example.com")!!)

        rule.waitForText("Retail")
        rule.click("Retail")
        rule.click("Continue")
        rule.waitForText("Workspace name")
        rule.onNodeWithText("Workspace name").performTextInput("Ann's Lab") // the contact email comes filled in
        rule.click("Create workspace")

        waitForTag("ai.profilegate.name.field")
        rule.onNodeWithTag("ai.profilegate.name.field").performTextInput("Ann")
        rule.click("Continue")
        rule.openFromSidebar("Profile")
        rule.waitForText("Ann's Lab")
    }
}
