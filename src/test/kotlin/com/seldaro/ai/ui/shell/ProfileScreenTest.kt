package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile shows the signed-in account: its email, the trial it is on and its workspace. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun showsTheSignedInAccount() {
        startShellGraph()
        signedInUserWithWorkspace("bo@example.com")
        rule.setApp()
        rule.openFromSidebar("Profile")
        rule.waitForText("bo@example.com")
        rule.waitForText("30 days left")
        rule.waitForText("Ann's Lab")
    }
}
