/*
 * Exercises the editor screen against real files on disk. The first test opens a seeded file
 * through the folder tree, types into it, saves it and reads the file back. The second indexes a
 * one-file project and runs replace-all with a replacement that holds a dollar sign. Both tests
 * build the screen from the repository and FileSystem of one Koin graph. They poll with waitUntil
 * wherever the UI or the file changes after an action.
 */
package com.seldaro.ai.ui.screens.code

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.screens.EditorScreen
import com.seldaro.ai.ui.startAppGraph
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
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
        // Base.kt sits under src/edt/, so both folders are expanded in turn before its node can be
        // clicked.
        rule.onNodeWithContentDescription("Expand src").performClick()
        rule.onNodeWithContentDescription("Expand edt").performClick()
        rule.onNodeWithText("Base.kt").performClick()
        rule.waitForText("open class Base", substring = true)
        // The editable node is picked by its set-text action together with its content, so no
        // other text node matches. The inserted text is later expected at the very start of the
        // file.
        rule.onNode(hasSetTextAction() and hasText("open class Base", substring = true)).performTextInput("// edited\n")
        // assertIsEnabled throws until Save is enabled, and runCatching turns that into a boolean,
        // so the check is retried for up to 5 s before the click.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Save").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Save").performClick()
        // Success is read from disk, not from the UI. dir.path is the project root that seedIndex
        // wrote, so the file lives at dir.path/src/edt/Base.kt.
        rule.waitUntil(5_000) { File(dir.path, "src/edt/Base.kt").readText().startsWith("// edited\n") }
    }

    /** Replace all, not in regex mode, puts in a dollar sign as typed. */
    @Test fun replaceAllInsertsTheReplacementAsTyped() {
        val koin = startAppGraph()
        // A project of one top-level file, so the tree gains no second "src" folder.
        val root = File(Files.createTempDirectory("proj").toFile(), "edr").apply { mkdirs() }
        // The text amount") occurs once here, inside println("Total: amount"). It does not occur
        // in show(amount: Int), so the find text has exactly one match.
        File(root, "Total.kt").writeText("fun show(amount: Int) = println(\"Total: amount\")\n")
        runBlocking {
            val repo = koin.get<AppDataRepository>()
            // insertDirectory returns an id, which is fetched back as the IndexedDirectory the
            // indexer takes. The !! fails the test if no row comes back.
            koin.get<FileIndexer>().indexDirectory(repo.fetchDirectoryById(repo.insertDirectory(root.path, "edr"))!!)
        }
        rule.setContent { EditorScreen(repository = koin.get<AppDataRepository>(), fileSystem = koin.get<FileSystem>()) }
        rule.waitForText("Total.kt")
        rule.onNodeWithText("Total.kt").performClick()
        rule.waitForText("Total: amount", substring = true)
        // The find fields are looked up only after this toggle is clicked.
        rule.onNodeWithContentDescription("Toggle find bar, Ctrl+F").performClick()
        // Matches an editable node whose placeholder is either its own text or a descendant's
        // text, so the lookup holds wherever the placeholder node sits.
        fun field(placeholder: String) = rule.onNode(hasSetTextAction() and (hasText(placeholder) or hasAnyDescendant(hasText(placeholder))))
        field("Find…").performTextInput("amount\")")
        // The backslash is Kotlin's escape, so the typed replacement is $amount"). Regex
        // replacement strings treat $ as special, so this checks that plain mode inserts the
        // dollar sign literally.
        field("Replace with…").performTextInput("\$amount\")")
        rule.onNodeWithText("All").performClick()
        // Expected buffer text after the replacement: println("Total: $amount"), with the dollar
        // sign kept as typed.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("Total: \$amount\")", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
