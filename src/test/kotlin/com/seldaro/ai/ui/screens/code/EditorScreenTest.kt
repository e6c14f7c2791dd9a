package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.screens.EditorScreen
import com.seldaro.ai.ui.startAppGraph
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun opensAFileFromTheTreeEditsAndSavesIt() {
        val koin = startAppGraph()
        val dir = seedIndex(koin, "edt")
        rule.setContent { EditorScreen(repository = koin.get<AppDataRepository>(), fileSystem = koin.get<FileSystem>()) }
        rule.waitForText("src")
        rule.onNodeWithContentDescription("Expand src").performClick()
        rule.onNodeWithContentDescription("Expand edt").performClick()
        rule.onNodeWithText("Base.kt").performClick()
        rule.waitForText("open class Base", substring = true)
        rule.onNode(hasSetTextAction() and hasText("open class Base", substring = true)).performTextInput("// edited\n")
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Save").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { File(dir.path, "src/edt/Base.kt").readText().startsWith("// edited\n") }
    }
}
