package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.screens.OverviewScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun addsAndIndexesAProjectThenOpensIt() {
        val koin = startAppGraph()
        val root = writeProject("ovw")
        var opened: String? = null
        rule.setContent { OverviewScreen(fileSystem = koin.get<FileSystem>(), onOpenProject = { opened = it }) }
        rule.onNodeWithContentDescription("Add project").performClick()
        rule.onNodeWithText("Directory path").performTextInput(root.path)
        rule.onNodeWithText("Add & Index").performClick()
        rule.waitForText("3 files")
        rule.onNodeWithText("ovw").performClick()
        assertEquals(root.path, opened)
    }
}
