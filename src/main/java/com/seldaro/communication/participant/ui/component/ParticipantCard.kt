/*
 * Renders one participant as a full-width, tappable card row with a round avatar, the display
 * name, an optional subtitle and an optional trailing action control. The whole card and the
 * action control report taps through separate callbacks, and both callbacks receive the same
 * participant. The caller can therefore treat a card tap and an action tap differently. By default
 * the action is NONE and both callbacks do nothing, so a bare call still draws a clickable card
 * that has no effect.
 */
package com.seldaro.communication.participant.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun ParticipantCard(
    participant: com.seldaro.communication.participant.model.Participant,
    action: ParticipantAction = ParticipantAction.NONE,
    onClick: (com.seldaro.communication.participant.model.Participant) -> Unit = {},
    onActionClick: (com.seldaro.communication.participant.model.Participant) -> Unit = {}
) {
    // Passing onClick to Surface makes the whole card clickable; the outer padding (horizontal sm,
    // vertical xxs) keeps stacked cards apart.
    Surface(onClick={onClick(participant)}, color=MaterialTheme.colorScheme.surfaceContainerLowest, shape=SeldaroDesignSystem.shapes.medium, modifier=Modifier.fillMaxWidth().padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xxs)) {
        Row(Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.md), verticalAlignment=Alignment.CenterVertically) {
            // The avatar is a square box of buttonCompact on each side with an extraLarge-shaped
            // background, and the xxl person icon is centred in it.
            Box(modifier=Modifier.height(SeldaroDesignSystem.spacing.buttonCompact).width(SeldaroDesignSystem.spacing.buttonCompact).background(color=MaterialTheme.colorScheme.secondaryContainer, shape=SeldaroDesignSystem.shapes.extraLarge), contentAlignment=Alignment.Center) { Icon(imageVector=Icons.Default.Person, contentDescription="Avatar", modifier=Modifier.height(SeldaroDesignSystem.spacing.xxl).width(SeldaroDesignSystem.spacing.xxl), tint=MaterialTheme.colorScheme.onSurface) }
            // weight(1f) gives the text column all the width left after the avatar and any action,
            // so a long name ellipsizes instead of pushing the button out of the row.
            Column(modifier=Modifier.weight(1f).padding(start = SeldaroDesignSystem.spacing.md), horizontalAlignment=Alignment.Start, verticalArrangement=Arrangement.Top) {
                Text(participant.displayName, modifier=Modifier.fillMaxWidth(), color=MaterialTheme.colorScheme.onSurface, textAlign=TextAlign.Start, overflow=TextOverflow.Ellipsis, maxLines=1)
                // A blank or whitespace-only subtitle is skipped entirely, so a subtitle of " "
                // leaves a one-line card.
                if (participant.subtitle.isNotBlank()) Text(participant.subtitle, modifier=Modifier.wrapContentHeight().fillMaxWidth().padding(top = SeldaroDesignSystem.spacing.xxs), color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.labelSmall, overflow=TextOverflow.Ellipsis, maxLines=1, textAlign=TextAlign.Start)
            }
            // MESSAGE and INVITE both route their taps to onActionClick rather than onClick; NONE
            // adds nothing, so the text column takes the freed width.
            when (action) {
                ParticipantAction.MESSAGE -> IconButton(onClick={onActionClick(participant)}) { Text("\uD83D\uDCAC") }
                ParticipantAction.INVITE -> TextButton(onClick={onActionClick(participant)}) { Text("Invite") }
                ParticipantAction.NONE -> Unit
            }
        }
    }
}
