package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.SidebarItem.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Past the gates, each sidebar row opens its route's screen in the detail pane. */
@RunWith(RobolectricTestRunner::class)
class SidebarRoutesTest {
    @get:Rule val rule = createComposeRule()

    @Test fun eachSidebarRowOpensItsScreen() {
        startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.waitForText("Acme Assistant")
        // Every row but the admin-only ones. PREVIEW (an Android WebView) is opened from MainActivityTest's scene.
        assertEquals(SidebarItem.entries.filter { it.section.name != "ADMIN" }.toSet(), sidebarScreenText.keys)
        for ((item, text) in sidebarScreenText - PREVIEW) {
            // `click` takes the sidebar's own (clickable) row: a screen in the detail pane may show the same word.
            // Rows of a collapsed section show once its header is opened.
            if (rule.onAllNodes(hasText(item.label) and hasClickAction()).fetchSemanticsNodes().isEmpty())
                rule.click(item.section.label.uppercase())
            rule.click(item.label)
            rule.waitForText(text, what = "row ${item.label}:")
        }
    }
}
