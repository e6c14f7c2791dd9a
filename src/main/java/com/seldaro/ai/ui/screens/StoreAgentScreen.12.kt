package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch

// The activity tab of the store agent screen: lists the agent's money actions,
// offers to load more, and lets a recorded action be reverted.
@Composable
private fun ActivityTab(service: CommerceAgentService) {
    val uiState by service.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The record awaiting revert confirmation; null means no dialog is shown.
    var confirmRevert by remember { mutableStateOf<AgentActionRecord?>(null) }
    var revertError by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        revertError?.let {
            ErrorBanner(it, onDismiss = { revertError = null }, kind = AiStatus.Warning)
            Spacer(Modifier.height(AiSpacing.md))
        }

        when {
            // The spinner replaces the list only while nothing is loaded yet; once records exist,
            // loading shows on the Load more button instead, so the ledger never blanks during
            // paging.
            uiState.loadingActivity && uiState.activity.isEmpty() -> LoadingState(message = "Loading activity…")
            uiState.activity.isEmpty() -> EmptyStateView(
                title = "No agent activity yet",
                subtitle = "Every money action the agent takes — auto-approved, approved by you, rejected, or blocked by policy — is recorded here with its amount and outcome.",
                icon = Icons.Default.CheckCircle,
            )
            else -> {
                SectionLabel("Action ledger (${uiState.activity.size})")
                Spacer(Modifier.height(AiSpacing.sm))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)
                ) {
                    // Keying rows by id keeps each card's identity when a later page is appended.
                    // Only EXECUTED records get a revert action; the others show none.
                    items(uiState.activity, key = { it.id }) { record ->
                        ActivityCard(
                            record = record,
                            onRevert = if (record.outcome == AgentActionRecord.Outcome.EXECUTED) {
                                { confirmRevert = record }
                            } else null
                        )
                    }
                    // A null cursor means there is no further page, so the button is omitted.
                    if (uiState.activityCursor != null) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(AiSpacing.md), contentAlignment = Alignment.Center) {
                                SecondaryButton(
                                    "Load more",
                                    onClick = { scope.launch { service.loadMoreActivity() } },
                                    loading = uiState.loadingActivity
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    confirmRevert?.let { record ->
        RevertConfirmDialog(
            record,
            { confirmRevert = null }
        ) { onError ->
            scope.launch {
                // revertAction returns null on success and an error message otherwise; the dialog
                // closes only on success.
                val err = service.revertAction(record.id)
                if (err == null) {
                    confirmRevert = null
                } else {
                    // The error goes both to the banner, which stays until dismissed, and to the
                    // dialog through onError, so the dialog stays open showing why the revert
                    // failed.
                    revertError = err
                    onError(err)
                }
            }
        }
    }
}
