/*
 * Drives App() through its sign-in gates in a Robolectric Compose rule against the local
 * BackendServer. The first test enters an email and reads the one-time code back from
 * BackendServer. It then picks the Retail option, names the workspace and the profile, and opens
 * Profile from the sidebar to find the workspace name. The second test stores a session and
 * composes only AiProfileGate while it holds Db's monitor, so the profile check stays pending. It
 * swaps in a session that has a name during that wait, and still expects the name field to appear.
 * Both tests call startShellGraph first.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.ui.auth.AiProfileGate
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.signInByEmail
import com.seldaro.auth.core.handler.AuthHandler
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.backend.Db

/** A new user passes the gates App() puts before the shell: email code, workspace setup, profile name. */
@RunWith(RobolectricTestRunner::class)
class SignInGatesTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Polls the semantics tree for up to ten seconds until some node carries the tag, and
     * waitUntil throws if none appears. The gate screens load asynchronously, and onNodeWithTag
     * fails when nothing matches, so each of them is awaited this way first.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newUserSignsInSetsUpAWorkspaceNamesThemselvesAndReachesTheShell() {
        startShellGraph()
        rule.setApp()
        waitForTag("ai.auth.email.field")
        rule.onNodeWithTag("ai.auth.email.field").performTextInput("ann@example.com")
        rule.onNodeWithTag("ai.auth.email.submit").performClick()
        rule.waitForText("Enter the code")
        // The code is looked up by email on BackendServer, and the !! fails the test if none was
        // sent. No submit click follows, so the test expects typing the code alone to move the
        // gate on.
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
        // Reaching the sidebar shows the profile gate was passed, and the Profile screen must then
        // show the workspace created above.
        rule.openFromSidebar("Profile")
        rule.waitForText("Ann's Lab")
    }

    @Test fun anUpdatedSessionWhileTheProfileCheckWaitsStillAsksANewUserForTheirName() {
        startShellGraph()
        // signInByEmail only verifies the code, so the session is stored by hand below and
        // AiProfileGate starts signed in.
        val verified = signInByEmail("cy@example.com")
        val auth = AuthHandler.shared()
        auth.storeSession(verified.payload!!, verified.token!!, verified.refreshToken!!)
        // The renamed session is stored inside this block, so it lands while the gate's first
        // profile check is still unanswered.
        synchronized(Db) { // the stand-in answers no request until this block ends
            rule.setAppContent { AiProfileGate(appId = "com.example.ai") { Text("Inside") } }
            rule.waitForIdle() // the profile check waits on the stand-in
            // Only the session payload gains a name here; the test expects the gate still to ask
            // for one once the pending check resolves.
            auth.storeSession(verified.payload!!.copy(name = "Cy"), verified.token!!, verified.refreshToken!!)
            rule.waitForIdle()
        }
        waitForTag("ai.profilegate.name.field")
        // Clears the session stored above before the test ends.
        auth.logout()
    }
}
