/*
 * Renders one call-history row as a tappable card with an icon for the call's direction or missed
 * status, the other party's name, and the call type and status. The name starts from an empty
 * participant. A LaunchedEffect keyed on the call id then asks the configured participant provider
 * to resolve it, and writing the result into state recomposes the row. Tapping the card hands the
 * call back through onClick.
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun CallCard(call: Call, onClick: (Call) -> Unit = {}) {
    // Keyed on call.id so a card reused for another call starts again from Participant("") instead
    // of keeping the previous call's resolved name.
    val participantState = remember(call.id) { mutableStateOf(Participant("")) }
    val isMissed = call.status == CallStatus.MISSED
    // A call counts as outgoing when its caller id equals the signed-in user's id. This choice
    // drives both which id gets resolved and which icon is shown.
    val isOutgoing = call.callerId == AuthHandler.shared().userId

    // Resolve the other party: first receiver for outgoing calls, caller otherwise
    LaunchedEffect(call.id) {
        val participantProvider = SeldaroCommunication.shared().config.participantProvider
        val resolveId = if (isOutgoing) {
            // receiverIds is treated as a comma-separated string and only the first entry is used,
            // so "u1,u2" resolves "u1". An empty string yields "", which the blank check below
            // skips.
            call.receiverIds.split(",").firstOrNull().orEmpty()
        } else {
            call.callerId
        }
        
        // With a blank id or no provider configured, nothing is looked up and the name keeps its
        // initial value.
        if (resolveId.isNotBlank() && participantProvider != null) {
            val resolved = participantProvider.resolve(resolveId)
            // A null lookup result leaves the current participant in place rather than clearing
            // it.
            if (resolved != null) {
                participantState.value = resolved
            }
        }
    }

    Surface(
        onClick = { onClick(call) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs),
        shape = SeldaroDesignSystem.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = SeldaroDesignSystem.spacing.none
    ) {
        Row(
            modifier = Modifier.padding(SeldaroDesignSystem.spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.height(SeldaroDesignSystem.spacing.huge).width(SeldaroDesignSystem.spacing.huge).background(color = MaterialTheme.colorScheme.secondaryContainer, shape = SeldaroDesignSystem.shapes.extraLarge),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isMissed) Icons.AutoMirrored.Filled.CallMissed else if (isOutgoing) Icons.Default.Call else Icons.AutoMirrored.Filled.CallReceived,
                    contentDescription = "Call",
                    modifier = Modifier.height(SeldaroDesignSystem.spacing.xl).width(SeldaroDesignSystem.spacing.xl),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }

            // weight(1f) gives this column the width left after the icon box, which lets a long
            // name ellipsize instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f).padding(start = SeldaroDesignSystem.spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = participantState.value.displayName.ifBlank { "Unknown" },
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Text(
                    text = "${call.callType} - ${call.status}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
