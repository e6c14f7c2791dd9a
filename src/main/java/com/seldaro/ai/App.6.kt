package com.seldaro.ai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.navigation.SidebarItem
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

// Injects the app services and builds the surface that hosts the detail content.
@Composable
private fun DetailPane(
    controller: NavHostController,
    onNavigate: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = koinInject<AppDataRepository>()
    val fileSystem = koinInject<FileSystem>()
    val credentialStorage = koinInject<CredentialStorage>()
    val providerRegistry = koinInject<AIProviderRegistry>()
    val toolDispatcher = koinInject<ToolDispatcher>()
    val mcpMetrics = koinInject<McpMetrics>()
    val promptRegistry = koinInject<PromptRegistry>()
    val resourceProvider = koinInject<McpResourceProvider>()
    val gitAnalyzer = koinInject<GitAnalyzer>()
    val ollamaProvider = koinInject<OllamaProvider>()
    val serverHealthRegistry = koinInject<ServerHealthRegistry>()
    val serverControl = koinInject<ServerControl>()
    // Collecting here recomposes the whole pane whenever the registry publishes a new snapshot,
    // whichever screen is shown.
    val serverSnapshots by serverHealthRegistry.snapshot.collectAsState()
    val telemetry = koinInject<Telemetry>()
    val localModelManager = koinInject<LocalModelManager>()
    // Pulls launched from this scope are cancelled when the pane leaves composition.
    val scope = rememberCoroutineScope()
    var currentPair by remember { mutableStateOf<Pair<String, Int>?>(null) }

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.background,

    ) {
        // Only the screen for the current sidebar item is composed.
        when (controller.current) {
            SidebarItem.Chat -> DashboardScreen()
            SidebarItem.Ai -> AiProvidersScreen(providerRegistry, credentialStorage)
            // A model counts as present only on an exact string match against the provider's
            // cached names.
            SidebarItem.Databases ->
                DatabasesScreen(
                    repository = repository,
                    localModelManager = null,
                    ollamaHasModel = { modelId -> ollamaProvider.cachedModelNames().any { it == modelId } },
                    onPullOllama = { modelId ->
                        scope.launch {
                            // Progress starts at zero for the requested model, and each label the
                            // pull reports is applied to a copy of it.
                            val running = com.seldaro.ai.indexer.Indexer.IndexProgress(modelId, 0L)
                            // Any failure of the pull is caught here, so it never escapes the
                            // launched coroutine.
                            runCatching { ollamaProvider.ensureModel(modelId) { running.copy(label = it) } }
                        }
                    },
                )

            SidebarItem.Servers ->
                ServersScreen(
                    registry = serverHealthRegistry,
                    control = serverControl,
                    onPing = { id -> System.currentTimeMillis().let { serverHealthRegistry.ping(id, it) } },
                )

            SidebarItem.Mcp -> McpServerScreen(metrics = mcpMetrics)
            SidebarItem.Git ->
                GitScreen(
                    analyzer = gitAnalyzer,
                    fileSystem = fileSystem,
                    projectRoot = "",
                )

            SidebarItem.Security -> SecurityScreen(repository = repository)
            SidebarItem.Performance -> LoggingScreen(telemetry)
            SidebarItem.Settings -> SettingsScreen(credentialStorage, localModelManager)
        }
    }
}
