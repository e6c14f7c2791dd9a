/*
 * Shows the model hub, either the static model library when the dynamic catalog flag is off, or
 * one tab per catalog source from a view model taken from the current Koin scope. The chosen
 * source id survives recreation and is reapplied once the loaded sources include it. Curated or
 * absent sources show the library, and other sources show a browse tab.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.seldaro.ai.common.AiFeatureFlags
import com.seldaro.ai.ui.screens.ModelLibraryScreen
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

import org.koin.compose.currentKoinScope

@Composable
fun ModelsHubScreen(modifier: Modifier = Modifier) {
    if (!AiFeatureFlags.dynamicModelCatalog) {
        ModelLibraryScreen(modifier = modifier)
        return
    }
    DynamicModelsHub(modifier = modifier)
}

@Composable
private fun DynamicModelsHub(modifier: Modifier) {
    val scope = currentKoinScope()
    // Keyed on the scope, so a new scope yields a fresh view model while recompositions reuse the
    // same one.
    val model = remember(scope) { scope.get<ModelCatalogViewModel>() }
    // Closes the view model when it leaves composition or is replaced after a scope change.
    DisposableEffect(model) { onDispose { model.close() } }
    // Runs once per view model instance, not on every recomposition.
    LaunchedEffect(model) { model.refreshSources() }

    val tabs by model.sources.collectAsState()
    val activeTab by model.activeSourceId.collectAsState()
    // Saved state defaults to "curated" and is updated only by tab clicks, so it holds the user's
    // last explicit choice.
    var restoredSource by rememberSaveable { mutableStateOf("curated") }
    // Reselect the saved source once it is among the loaded tabs.
    LaunchedEffect(tabs) {
        if (tabs.any { it.id == restoredSource }) model.selectSource(restoredSource)
    }
    // indexOfFirst gives -1 when no tab matches, for example an empty list, and this is clamped to
    // 0.
    val selected  = tabs.indexOfFirst { it.id == activeTab }.coerceAtLeast(0)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // With zero or one source there is nothing to switch between, so no tab row is drawn.
        if (tabs.size > 1) {
            PrimaryTabRow(
                selectedTabIndex = selected,
                modifier = Modifier.fillMaxWidth(),
                containerColor = AiTheme.colors.canvas,
                contentColor = AiTheme.colors.accent,
            ) {
                tabs.forEachIndexed { i, source ->
                    Tab(
                        selected = i == selected,
                        onClick = {
                            restoredSource = source.id
                            model.selectSource(source.id)
                        },
                        text = { Text(source.displayName, style = AiTheme.type.body) },
                    )
                }
            }
        }

        // getOrNull turns the empty-list case, where selected is 0, into null, which falls through
        // to the library.
        val active = tabs.getOrNull(selected)
        if (active != null && !active.curated) {
            CatalogBrowseTab(
                viewModel = model,
                tab = active,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AiSpacing.xl),
            )
        } else {
            ModelLibraryScreen()
        }
    }
}
