/*
 * Exercises the Account screen inside the full app shell with a signed-in user. One test picks
 * Dark, reads the stored value back from the graph's Settings and then signs out through a
 * confirmation dialog. The other clicks Open data folder and compares the URI captured by the
 * shell's recording link handler with the folder in the user's home.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import com.russhwolf.settings.Settings
import java.io.File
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
        // waitForIdle lets the click's effects settle before the key app_appearance is read.
        assertEquals("dark", settings.getStringOrNull("app_appearance"))

        // Sign out sits further down, so the first scrollable container is scrolled to it before
        // the click looks for the node.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Sign out"))
        rule.click("Sign out")
        rule.waitForText("Sign out?")
        // Both the row and the dialog's confirm button read Sign out; last = true clicks the later
        // match, which is expected to be the dialog's.
        rule.click("Sign out", last = true)
        rule.waitForText("Send sign-in code")
    }

    /** "Open data folder" asks the platform to open the folder in the user's home, not a host named "~". */
    @Test fun opensTheDataFolderInTheHomeFolder() {
        startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.openFromSidebar("Account")
        rule.waitForText("APPEARANCE")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Open data folder"))
        // openedUris is a shared top-level list, so it is cleared here and single() then sees only
        // this click.
        openedUris.clear()
        rule.click("Open data folder")
        rule.waitForIdle()
        // File.toURI ends a directory's URI with a slash only if the directory exists, so both
        // sides drop a trailing slash before comparing.
        assertEquals(File(System.getProperty("user.home"), ".seldaro-ai").toURI().toString().removeSuffix("/"), openedUris.single().removeSuffix("/"))
    }
}
