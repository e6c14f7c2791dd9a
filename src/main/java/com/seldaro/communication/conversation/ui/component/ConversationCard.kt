/*
 * Renders one conversation as a fixed-height, tappable card with a placeholder avatar, a title,
 * and optional last-message and timestamp lines. For one-to-one chats the title comes from a
 * participant looked up in a LaunchedEffect through the configured participant provider. The
 * result is written into remembered state, so the card first draws with the placeholder and
 * recomposes once a lookup succeeds. Tapping the card passes the same Conversation back through
 * onClick.
 */
package com.seldaro.communication.conversation.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * ConversationCard component
 *
 * NOTE:
 * - Uses ParticipantProvider internally for resolving participant display names  
 * - Box + Column layout, single-line texts with ellipsis  
 */
@Composable
fun ConversationCard(
    data: Conversation,
    onClick: (Conversation) -> Unit = {},
) {
    // Resolve participant (best-effort)
    var resolvedParticipant by remember { mutableStateOf(Participant("")) }

    // Keyed on data.id, so the lookup restarts only when the card is given a different
    // conversation id. A change to the participants string under the same id does not re-run it.
    LaunchedEffect(data.id) {
        val provider = SeldaroCommunication.shared().config.participantProvider
        // Participants is stored as one comma-separated string. Empty pieces from doubled or
        // trailing commas are dropped, so "a,,b," yields ids a and b.
        val participantIds = data.participants
            .split(",")
            .filter { it.isNotEmpty() }

        // Every matching id is resolved in turn, and each non-null result overwrites the previous
        // one. For "a,me,b" with the current user "me", both a and b are looked up, and b's
        // participant is shown if it resolves.
        for (id in participantIds) {
            // The signed-in user is skipped so the title names the other side. With no provider
            // configured, nothing is resolved and the title stays on its fallback.
            if (id != AuthHandler.shared().userId && provider != null) {
                val participant = provider.resolve(id)
                if (participant != null) {
                    resolvedParticipant = participant
                }
            }
        }
    }

    // Keyed on updatedAt, this returns the raw value unchanged and is recomputed only when that
    // value changes.
    val updatedAtFormatted = remember(data.updatedAt) {
        data.updatedAt
    }

    // The height is applied before the padding, so the padding sits inside the fixed card height
    // rather than adding to it.
    Surface(
        onClick = { onClick(data) },
        modifier =
            Modifier
                .height(SeldaroDesignSystem.spacing.celebration)
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = SeldaroDesignSystem.spacing.xs,
                    end = SeldaroDesignSystem.spacing.sm,
                    bottom = SeldaroDesignSystem.spacing.xs,
                ),
        shape = SeldaroDesignSystem.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = SeldaroDesignSystem.spacing.xxs,
    ) {
        // The Row fills the surface, keeping the avatar at a fixed size while the weighted Column
        // takes all the remaining width.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar
            Box(
                modifier =
                    Modifier
                        .height(SeldaroDesignSystem.spacing.minTouch)
                        .width(SeldaroDesignSystem.spacing.minTouch)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            shape = SeldaroDesignSystem.shapes.glass,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is the same for every conversation and does not depend on the resolved
                // participant.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "Avatar",
                    modifier =
                        Modifier
                            .height(SeldaroDesignSystem.spacing.sectionGap)
                            .width(SeldaroDesignSystem.spacing.sectionGap),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }

            // Content column
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(start = SeldaroDesignSystem.spacing.md)
                ,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is limited to one line and ellipsized, so long names never push the
                // card past its fixed height.
                Text(
                    text =
                        when {
                            // Only the exact value 1 marks a group, and any other value is treated
                            // as a one-to-one chat. A blank group name falls back to "Group Chat".
                            // For one-to-one chats, the placeholder participant's display name is
                            // used until a lookup succeeds, with "Chat" shown if that name is
                            // blank.
                            data.isGroup == 1 ->
                                data.groupName.ifBlank { "Group Chat" }
                            else ->
                                resolvedParticipant.displayName.ifBlank { "Chat" }
                        },
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Blank previews, including whitespace-only text, are hidden entirely rather than
                // drawn as an empty line.
                if (data.lastMessage.isNotBlank()) {
                    Text(
                        text = data.lastMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        modifier =
                            Modifier
                                .wrapContentHeight()
                                .fillMaxWidth()
                                .padding(top = SeldaroDesignSystem.spacing.xxs),
                    )
                }

                // This check hides only an empty timestamp, so a whitespace-only value would still
                // be drawn, unlike the last-message check above.
                if (updatedAtFormatted.isNotEmpty()) {
                    Text(
                        text = updatedAtFormatted,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        modifier =
                            Modifier
                                .wrapContentHeight()
                                .fillMaxWidth()
                                .padding(top = SeldaroDesignSystem.spacing.xxs),
                    )
                }
            }
        }
    }
}
