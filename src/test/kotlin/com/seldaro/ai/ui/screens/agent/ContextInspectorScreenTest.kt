/*
 * Checks that the context inspector runs the tool the user picks with the query they type. A
 * temporary project holding one Kotlin class with one function is stored as a directory row and
 * fully indexed inside runBlocking. Only then is the screen composed on the repository and the app
 * graph's tool dispatcher. The test picks search_symbols, types a query and runs it, then waits
 * for a result line reporting one match.
 */
package com.seldaro.ai.ui.screens.agent

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.ui.screens.ContextInspectorScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextInspectorScreenTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun runsTheChosenToolWithTheTypedQueryAndShowsItsOutput() {
        val koin = startAppGraph()
        val repo = koin.get<AppDataRepository>()
        val dir = tmp.newFolder("proj").apply { resolve("Util.kt").writeText("class Util {\n    fun helper() = 1\n}\n") }
        // insertDirectory's result feeds fetchDirectoryById, and the !! fails the test at once if
        // that lookup returns null.
        runBlocking { koin.get<FileIndexer>().indexDirectory(repo.fetchDirectoryById(repo.insertDirectory(dir.path, "proj"))!!) {} }
        rule.setAppContent { ContextInspectorScreen(repository = repo, toolDispatcher = koin.get<ToolDispatcher>()) }
        rule.onNodeWithText("search_symbols").performClick()
        rule.onNodeWithText("Query").performTextInput("helper")
        rule.onNodeWithText("Run search_symbols").performClick()
        // One match follows from the seeded file, whose only function is named helper.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Found 1 symbol(s) matching 'helper'", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
