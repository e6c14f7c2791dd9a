package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Search form plus result panels for one type name. All state uses plain remember, so the query
 * and results are lost when this view leaves composition.
 */
@Composable
private fun TypeHierarchyView(repository: AppDataRepository) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val parents = remember { mutableStateOf<List<TypeRelationResult>>(emptyList()) }
    val children = remember { mutableStateOf<List<TypeChildResult>>(emptyList()) }
    val similar = remember { mutableStateOf<List<SymbolSearchResult>>(emptyList()) }
    // Separates "never searched" from "searched and found nothing", so the empty-state message
    // stays hidden before the first search.
    val didSearch = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query.queryText(),
                onValueChange = { query.setQueryText(it) },
                modifier = Modifier.weight(1f),
                label = { Text("Type name") },
                singleLine = true,
            )
            // The Search button and the suggestion chips pass the same state holders, so both
            // update the same panels.
            PrimaryButton("Search", onClick = {
                scope.runSearch(didSearch, query, repository, parents, children, similar)
            })
        }
        // Each panel is drawn only when its list is non-empty. An empty list shows no card at all.
        if (parents.parentRelations().isNotEmpty()) {
            PanelCard(Modifier.fillMaxWidth(), "Parents / Supertypes") {
                parents.parentRelations().forEach { relation ->
                    Text(
                        "${relation.relationKind} ${relation.parentName}",
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.code,
                    )
                }
            }
        }
        if (children.childRelations().isNotEmpty()) {
            PanelCard(Modifier.fillMaxWidth(), "Children / Subtypes (${children.childRelations().size})") {
                // Children go through LazyColumn, so only visible rows are composed. Parents above
                // are all composed at once via forEach.
                LazyColumn {
                    val list = children.childRelations()
                    items(list) { c ->
                        Text(
                            c.name,
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.body,
                        )
                    }
                }
            }
        }
        // Reads the live text field value, not the submitted one. Editing after a search changes
        // the quoted name, and clearing the field hides the message.
        if (didSearch.searched() && query.queryText().isNotBlank() &&
            parents.parentRelations().isEmpty() && children.childRelations().isEmpty()
        ) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "No type hierarchy found for '${query.queryText()}'",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                if (similar.similarSymbols().isNotEmpty()) {
                    Text(
                        "Did you mean:",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                    // rememberScrollState sits inside this conditional block. The chip row's
                    // scroll position resets whenever the block leaves and re-enters composition.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        similar.similarSymbols().forEach { sym ->
                            AssistChip(
                                onClick = {
                                    sym.openSymbol(
                                        scope,
                                        query,
                                        repository,
                                        parents,
                                        children,
                                        similar,
                                    )
                                },
                                label = { Text(sym.name) },
                                modifier = Modifier.heightIn(min = 32.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
