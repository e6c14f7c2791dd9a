/*
 * Raises the app policy's minimum version on the local BackendServer with an HTTP PUT, then
 * composes App() and expects the update notice in place of the email sign-in field. The PUT
 * completes before setApp, so App() sees the raised version when it starts.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** When the app policy's minimum version is above this build, App() shows only the update notice. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredGateTest {
    @get:Rule val rule = createComposeRule()

    @Test fun belowTheMinimumVersionOnlyTheUpdateNoticeShows() {
        startShellGraph()
        (URI("http://127.0.0.1:${BackendServer.port}/app-policy.json").toURL().openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true
            // The minimum version 9.0.0 is taken to be above this build; the notice text sent here
            // is not what the screen is checked for.
            outputStream.use { it.write("""{"schema_version":1,"min_version":"9.0.0","notice":"Please update."}""".toByteArray()) }
            // check throws unless the server accepted the policy, so a failed upload stops the
            // test here rather than later at the screen.
            check(responseCode == 200)
        }
        rule.setApp()
        rule.waitForText("Update required")
        rule.waitForText("Please install version 9.0.0 or later.")
        // No email field means the sign-in gate was not composed behind the notice.
        assertTrue(rule.onAllNodesWithTag("ai.auth.email.field").fetchSemanticsNodes().isEmpty())
    }
}
