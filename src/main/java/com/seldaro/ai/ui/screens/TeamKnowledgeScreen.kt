package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.KgEntity
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.knowledge.SyncPhase
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock

/** Curated knowledge entities (decisions, concepts, annotations), searchable, with the team sync state and a Sync now action. */
@Composable
fun TeamKnowledgeScreen(repository: AppDataRepository, syncService: KnowledgeSyncService, modifier: Modifier = Modifier) {
    val sync by syncService.state.collectAsState()
    var query by remember { mutableStateOf("") }
    var entities by remember { mutableStateOf<List<KgEntity>>(emptyList()) }
    val expandedId = remember { mutableStateOf<Long?>(null) }
    val now = remember(entities) { Clock.System.now().toEpochMilliseconds() }

    LaunchedEffect(query, sync.lastSyncAt) {
        entities = if (query.isBlank()) repository.listEntities(null, 500) else repository.searchEntities(query, 500)
    }

    Column(modifier = modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PageHeader(title = "Team knowledge", subtitle = "Decisions, concepts and annotations shared with your workspace")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                when (sync.phase) {
                    SyncPhase.Syncing -> "Syncing…"
                    SyncPhase.Error -> sync.errorMessage ?: "Sync failed"
                    SyncPhase.Idle -> if (syncService.isEnabled()) "Team sync is on." else "Team sync is off. Nothing is shared."
                },
                color = if (sync.phase == SyncPhase.Error) AiTheme.colors.danger.fg else AiTheme.colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
            if (syncService.isEnabled()) {
                SecondaryButton(text = "Sync now", onClick = { syncService.requestSync() }, enabled = sync.phase != SyncPhase.Syncing)
            }
        }
        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Search knowledge") })
        if (entities.isEmpty()) {
            Text("No knowledge entries yet.", color = AiTheme.colors.textSecondary)
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            val row = TeamKnowledgeItemContent(entities, now, expandedId)
            items(entities.size, key = { entities[it].id }) { row.invoke(this, it) }
        }
    }
}

/** One knowledge entity: kind, name, age and origin; expanded, its summary and payload. */
@Composable
internal fun KnowledgeEntityRow(entity: KgEntity, now: Long, expanded: Boolean, onToggle: () -> Unit) {
    PanelCard(modifier = Modifier.fillMaxWidth(), onClick = onToggle) {
        Text("${entity.kind} · ${entity.name}", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
        val days = (now - entity.updatedAt) / 86_400_000L
        Text(
            (if (days <= 0) "updated today" else "updated $days d ago") + if (entity.origin != "local") " · from team" else "",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        if (expanded) {
            entity.summary?.let { Text(it, color = AiTheme.colors.textPrimary) }
            entity.payload?.let { Text(it, style = AiTheme.type.code, color = AiTheme.colors.textSecondary) }
        }
    }
}
