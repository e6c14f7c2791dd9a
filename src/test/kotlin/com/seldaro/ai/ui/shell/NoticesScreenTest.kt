/*
 * Follows Account into the open-source notices and checks that clicking a library's link passes
 * that exact URL to the shell's link handler, which records it in openedUris.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notices, opened from Account, list the third-party libraries and open a library's page. */
@RunWith(RobolectricTestRunner::class)
class NoticesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheLibrariesAndOpensOnesPage() {
        startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.openFromSidebar("Account")
        rule.click("Open-source notices")
        rule.waitForText("Open-Source Notices")
        // Waits for a library entry separately from the title before clicking its link.
        rule.waitForText("ai.djl.huggingface:tokenizers")
        rule.click("https://central.sonatype.com/artifact/ai.djl.huggingface/tokenizers")
        // Compares the whole recorded list, so this click must be the only link recorded.
        assertEquals(listOf("https://central.sonatype.com/artifact/ai.djl.huggingface/tokenizers"), openedUris)
    }
}
