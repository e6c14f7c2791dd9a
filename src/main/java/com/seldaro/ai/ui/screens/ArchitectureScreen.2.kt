package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch

@Composable
fun ArchitectureScreen(
    modifier: Modifier = Modifier,
    snackbarHostState: SnackbarHostState,
    repository: AppDataRepository,
) {
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // All of this state is held with remember, so it survives recomposition but not leaving
    // composition or a configuration change.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val directories = remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    val selectedDirectoryId = remember { mutableStateOf<Long?>(null) }
    val selectedFile = remember { mutableStateOf<FileListResult?>(null) }
    val selectedTab = remember { mutableStateOf(0) } // 0=Dependencies, 1=Type Hierarchy, 2=Dead Code
    val fileLists = remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    val dependencies = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val dependents = remember { mutableStateOf<List<DependencyResult>>(emptyList()) }
    val deadCode = remember { mutableStateOf<List<DeadCodeResult>>(emptyList()) }

    // The scaffold's inner padding is applied before the screen spacing, so the xl margin is added
    // on top of the inset.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
        ) {
            PageHeader(
                title = "Architecture Explorer",
                subtitle = "Dependencies, type hierarchy, and dead code across indexed directories",
            )

            errorMessage.value?.let { message -> ErrorBanner(message) }

            // Directory filter is only shown when there is more than one indexed directory
            if (directories.value.size > 1) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Picking a directory also clears the selected file, so a file chosen under
                    // another directory is not kept as the selection.
                    directories.value.forEach { dir ->
                        FilterChip(
                            selected = selectedDirectoryId.value == dir.id,
                            onClick = {
                                selectedDirectoryId.value = dir.id
                                selectedFile.value = null
                            },
                            label = { Text(dir.name) },
                        )
                    }
                }
            }

            // selectedTabIndex and each Tab's selected flag read the same value, so the indicator
            // and highlight always agree.
            PrimaryTabRow(selectedTabIndex = selectedTab.value) {
                Tab(
                    selected = selectedTab.value == 0,
                    onClick = { selectedTab.value = 0 },
                ) { Text("Dependency Graph") }
                Tab(
                    selected = selectedTab.value == 1,
                    onClick = { selectedTab.value = 1 },
                ) { Text("Type Hierarchy") }
                Tab(
                    selected = selectedTab.value == 2,
                    onClick = { selectedTab.value = 2 },
                ) { Text("Dead Code") }
            }

            // Each branch index must match the tab's position in the row above. Any other value
            // renders no content below the tabs.
            when (selectedTab.value) {
                0 -> DependencyView(
                    fileLists = fileLists.value,
                    selected = selectedFile.value,
                    outgoing = dependencies.value,
                    incoming = dependents.value,
                    onSelect = { selectedFile.value = it },
                )

                // Unlike the other two views, this one is given the repository rather than
                // precomputed lists.
                1 -> TypeHierarchyView(repository = repository)

                2 -> DeadCodeView(
                    items = deadCode.value,
                    onRemove = {
                        scope.launch {
                            // showSnackbar suspends until the snackbar is dismissed, and onRemove
                            // is not a suspend lambda, so the call is launched in the
                            // composition's scope.
                            snackbarHostState.showSnackbar("Removal is not available")
                        }
                    },
                )
            }
        }
    }
}
