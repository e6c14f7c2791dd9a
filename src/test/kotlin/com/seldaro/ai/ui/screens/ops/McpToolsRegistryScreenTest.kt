/*
 * Covers the MCP tool registry from two sides. Two tests drive the registry screen. One composes
 * it directly after a list_files call. The other reaches it through the full app shell as a
 * signed-in user, checking search, call counts, parameter types and the copied JSON-RPC example.
 * Two more tests call the dispatcher directly: one checks how list_files filters by project and
 * language together, the other how get_file_structure resolves a project-relative path.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.seldaro.ai.ui.screens.McpToolsRegistryScreen
import android.content.ClipboardManager
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.shell.waitForText
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.ui.screens.code.seedIndex
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@RunWith(RobolectricTestRunner::class)
class McpToolsRegistryScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchesTheRegisteredToolsAndShowsTheirCallCounts() {
        val koin = startAppGraph()
        val dispatcher = koin.get<ToolDispatcher>()
        runBlocking { dispatcher.callTool("list_files", null) }
        rule.setAppContent { McpToolsRegistryScreen(toolDispatcher = dispatcher, mcpMetrics = koin.get<McpMetrics>()) }
        // onNode needs exactly one match, so the search field must be the only editable node on
        // the screen.
        rule.onNode(hasSetTextAction()).performTextInput("list_files")
        // Leaves out the search field, which also reads list_files once the text is typed.
        val card = hasText("list_files") and !hasSetTextAction()
        rule.onNodeWithText("Showing 1 of", substring = true).assertIsDisplayed()
        // One call was made before composing, hence 1 calls.
        rule.onNodeWithText("1 calls").assertIsDisplayed()
        rule.onAllNodesWithText("search_code").assertCountEquals(0)
        // Opening the card shows its details, including the copy button checked next.
        rule.onNode(card).performClick()
        rule.onNodeWithText("Copy JSON-RPC example").assertIsDisplayed()
    }

    // The app's MCP list_files with a project and a language lists only that project's files in that language.
    @Test fun listFilesAppliesTheProjectAndTheLanguageTogether() {
        val koin = startAppGraph()
        val dir = seedIndex(koin, "lfl")
        // Adds a Python file after seeding, so the index is rebuilt with indexDirectory to pick it
        // up.
        File(dir.path, "tools/run.py").apply { parentFile.mkdirs(); writeText("def run():\n    return 1\n") }
        runBlocking { koin.get<FileIndexer>().indexDirectory(dir) }
        // The project is named by the tag it was inserted with, lfl, not by its path.
        val args = buildJsonObject { put("directory", "lfl"); put("language", "python") }
        val text = runBlocking { koin.get<ToolDispatcher>().callTool("list_files", args) }.content.single().text
        // Of the project's four files, only run.py is Python, so exactly one file should be found
        // and listed.
        assertTrue(text, "Found 1 file(s)" in text && "tools/run.py" in text)
    }

    // The app's MCP get_file_structure given a project-relative path outlines that indexed file.
    @Test fun fileStructureResolvesAProjectRelativePath() {
        val koin = startAppGraph()
        seedIndex(koin, "gfs")
        // The path is relative to the project root, as seedIndex wrote it.
        val args = buildJsonObject { put("path", "src/gfs/App.kt") }
        val text = runBlocking { koin.get<ToolDispatcher>().callTool("get_file_structure", args) }.content.single().text
        // main is the only function that App.kt declares.
        assertTrue(text, "File Structure: src/gfs/App.kt" in text && "main" in text)
    }

    // From the app: a tool's parameters show their types and required mark, and the copied example has typed values.
    @Test fun showsAToolsParameterTypesAndCopiesATypedExample() {
        startShellGraph()
        signedInUserWithWorkspace("tools@example.com")
        rule.setApp()
        rule.waitForText("Acme Assistant")
        // CONNECT is clicked only when no clickable Tools Registry node exists yet, so the step is
        // skipped when the entry is already showing.
        if (rule.onAllNodes(hasText("Tools Registry") and hasClickAction()).fetchSemanticsNodes().isEmpty()) rule.click("CONNECT")
        rule.click("Tools Registry")
        rule.onNode(hasSetTextAction()).performTextInput("get_file")
        rule.onNode(hasText("get_file") and !hasSetTextAction()).performClick()
        // useUnmergedTree reads text inside merged rows. get_file's details should show two
        // integer parameters and one required mark.
        rule.onAllNodesWithText("(integer)", useUnmergedTree = true).assertCountEquals(2)
        rule.onAllNodesWithText("*", useUnmergedTree = true).assertCountEquals(1)
        rule.click("Copy JSON-RPC example")
        // Reads the clipboard of Robolectric's application; the !! fails the test if nothing was
        // copied.
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        val example = clip.getItemAt(0).text.toString()
        // The example fills each parameter with a typed placeholder: an integer becomes 0 and a
        // string becomes "<string>", as in "startLine":0 and "path":"<string>".
        assertTrue(example, "\"startLine\":0" in example && "\"path\":\"<string>\"" in example)
    }
}
