/*
 * Indexes a one-file project from a JUnit temp folder and composes the dashboard with the
 * repository, metrics and provider list from the graph. It checks that the project is shown under
 * Active Project and that clicking Search navigates. Navigations are collected in a list, so the
 * final equality also proves that exactly one navigation happened.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.DashboardScreen
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * TemporaryFolder removes the demo folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun showsTheIndexedProjectAndOpensSearchFromIt() {
        val koin = startAppGraph()
        val repo = koin.get<AppDataRepository>()
        // One Kotlin file with a class and a function gives the indexer something to store.
        val root = tmp.newFolder("demo").apply { resolve("A.kt").writeText("class A\nfun a() = 1\n") }
        runBlocking { koin.get<FileIndexer>().indexDirectory(repo.fetchDirectoryById(repo.insertDirectory(root.path, "demo"))!!) }
        val opened = mutableListOf<SidebarItem>()
        rule.setAppContent {
            DashboardScreen(repository = repo, mcpMetrics = koin.get<McpMetrics>(),
                providers = koin.get<AIProviderRegistry>().providers, onNavigate = { opened += it })
        }
        // The project name is polled first because the assertions after it do not wait.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("demo").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Active Project").assertExists()
        rule.onNodeWithText("Search").performClick()
        assertEquals(listOf(SidebarItem.SEARCH), opened)
    }
}
