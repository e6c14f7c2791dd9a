/*
 * Renders one chat message as a bubble whose form depends on the message's content type.
 * MessageCard decides whether the message is the viewer's own and turns the message's id into a
 * 12-hour time of day through formatMessageTime. It then hands both to one of four bubble
 * composables. In every bubble, own messages sit at the end of the row and use different colours
 * from others' messages. Only the text bubble shows sender avatars and names, and only in group
 * chats, while only the image/video, file and audio bubbles react to taps, passing the message
 * back through onClick.
 */
package com.seldaro.communication.message.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * senderName, showSender and isGroup reach only the text bubble, and onClick reaches only the
 * three attachment bubbles, so a tap on a text message calls nothing.
 */
@Composable
fun MessageCard(
    message: Message,
    isOwn: Boolean? = null,
    senderName: String? = null,
    showSender: Boolean = false,
    isGroup: Boolean = false,
    onClick: (Message) -> Unit = {},
) {
    // Without an explicit isOwn, the message is own when it was sent by the signed-in user.
    val resolvedIsOwn = isOwn ?: (message.userId == AuthHandler.shared().userId)
    // messageId is read as epoch seconds. Keying remember on it means the time is formatted again
    // only when this card shows a message with a different id, not on every recomposition.
    val displayTime = remember(message.messageId) {
        formatMessageTime(message.messageId)
    }
    // Matching is exact and case-sensitive. Any other value, such as "image" or "TEXT", falls
    // through to the text bubble, which shows message.content as plain text.
    when (message.contentType) {
        "IMAGE", "VIDEO" -> MediaMessageBubble(
            message = message,
            isSelf = resolvedIsOwn,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )

        "FILE" -> FileMessageBubble(
            message = message,
            isSelf = resolvedIsOwn,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )

        "AUDIO" -> AudioMessageBubble(
            message = message,
            isSelf = resolvedIsOwn,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )

        else -> TextMessageBubble(
            message = message,
            isSelf = resolvedIsOwn,
            isGroup = isGroup,
            senderName = senderName,
            showSender = showSender,
            displayTime = displayTime,
        )
    }
}

@Composable
private fun TextMessageBubble(
    message: Message,
    isSelf: Boolean,
    isGroup: Boolean,
    senderName: String?,
    showSender: Boolean,
    displayTime: String,
) {
    // A null or blank sender name becomes "Guest", so the avatar and the name label always have
    // text to show.
    val displayName = senderName?.takeIf { it.isNotBlank() } ?: "Guest"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xxs),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
    ) {
        // The avatar column exists only for others' messages in group chats. When this message
        // does not show its sender, an empty spacer the same size as the avatar (space28) takes
        // its place. This keeps the bubble lined up with bubbles that do show an avatar.
        if (!isSelf && isGroup) {
            if (showSender) {
                InitialsAvatar(name = displayName)
            } else {
                Spacer(modifier = Modifier.size(PrimitiveTokens.space28))
            }
            // This gap follows both the avatar and its placeholder, so the bubble's offset from
            // the edge is the same in both cases.
            Spacer(modifier = Modifier.size(SeldaroDesignSystem.spacing.sm))
        }

        Column(
            horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start,
        ) {
            // Uses the same condition as the avatar, so the name label and the initial always
            // appear together.
            if (!isSelf && isGroup && showSender) {
                Text(
                    text = displayName,
                    modifier = Modifier.padding(
                        start = PrimitiveTokens.space6,
                        bottom = SeldaroDesignSystem.spacing.xxs,
                    ),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // Width is capped at twice space160 so long text wraps. The bottom corner on the
            // sender's side (bottom end for own, bottom start for others) gets the small radius4,
            // and the other three corners get radius16.
            Box(
                modifier = Modifier
                    .widthIn(max = PrimitiveTokens.space160 * 2)
                    .clip(
                        RoundedCornerShape(
                            topStart = PrimitiveTokens.radius16,
                            topEnd = PrimitiveTokens.radius16,
                            bottomStart = if (isSelf) PrimitiveTokens.radius16 else PrimitiveTokens.radius4,
                            bottomEnd = if (isSelf) PrimitiveTokens.radius4 else PrimitiveTokens.radius16,
                        ),
                    )
                    .background(
                        if (isSelf) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surface,
                    )
                    .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                // End alignment places the time and read mark at the end edge of the bubble
                // whenever the message text is wider than they are.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = message.content,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (isSelf) Color.White else MaterialTheme.colorScheme.onSurface,
                    )

                    Row(
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An empty string means formatMessageTime failed, so no time text is added
                        // at all.
                        if (displayTime.isNotEmpty()) {
                            Text(
                                text = displayTime,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (isSelf) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The read state is drawn only on own messages. An isRead equal to 1 gives
                        // the double check, and any other value gives the single check.
                        if (isSelf) {
                            Icon(
                                imageVector = if (message.isRead == 1) Icons.Filled.DoneAll else Icons.Filled.Done,
                                contentDescription = null,
                                modifier = Modifier.size(PrimitiveTokens.space14),
                                tint = Color.White.copy(alpha = 0.9f),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InitialsAvatar(name: String) {
    // Takes the first character after trimming and upper-cases it, so "  guest" gives "G". An
    // empty or all-space name gives "?".
    val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier = Modifier
            .size(PrimitiveTokens.space28)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Formats the time of day on a 12-hour clock; returns an empty string on failure.
@OptIn(ExperimentalTime::class)
private fun formatMessageTime(epochSeconds: Long): String {
    // Any Throwable raised while converting or formatting ends in an empty string, which every
    // bubble treats as no time to show.
    return try {
        // Converts to wall-clock time in the device's current default time zone, so one message
        // can show different times on devices set to different zones.
        val dt = Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault())
        val parts = dt.time
        val hour = parts.hour
        val minute = parts.minute
        // Hours 0 to 11 are AM and 12 to 23 are PM.
        val period = if (hour < 12) "AM" else "PM"
        // Maps 0–23 onto 1–12. Hour 0 gives ((0+11)%12)+1 = 12, that is 12 AM, and hour 12 gives
        // 12 PM. Hour 13 gives (24%12)+1 = 1, and minute 5 is padded to "05", so 13:05 becomes
        // "1:05 PM".
        val displayHour = ((hour + 11) % 12) + 1
        "$displayHour:${minute.toString().padStart(2, '0')} $period"
    } catch (e: Throwable) {
        ""
    }
}

/**
 * Draws a fixed 240 by 180 placeholder with a play icon in place of the media itself. The outer
 * column fills the width so align can push the bubble to either side.
 */
@Composable
fun MediaMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // clip comes before clickable and background, so both the touch ripple and the fill stay
        // inside the rounded shape.
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(shape = SeldaroDesignSystem.shapes.medium)
                .clickable(onClick = onClick)
                .background(
                    color = if (isSelf) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(SeldaroDesignSystem.spacing.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier
                        .height(180.dp)
                        .width(240.dp)
                        .clip(shape = SeldaroDesignSystem.shapes.small)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        tint = MaterialTheme.colorScheme.onSurface,
                        contentDescription = "Media",
                    )
                }

                // Content starting with "http" is treated as the media's address and is not shown.
                // Other non-blank content becomes a caption of at most two lines, ending with an
                // ellipsis when longer: "Beach day" is shown, while an address beginning with
                // "http" is not.
                if (message.content.isNotBlank() && !message.content.startsWith("http")) {
                    Text(
                        text = message.content,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs),
                    )
                }

                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Shows an attachment icon, the file's name and the time. The bubble opens nothing itself and only
 * forwards the tap to onClick.
 */
@Composable
fun FileMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(shape = SeldaroDesignSystem.shapes.medium)
                .clickable(onClick = onClick)
                .background(
                    color = if (isSelf) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(SeldaroDesignSystem.spacing.md),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "File",
                    tint = MaterialTheme.colorScheme.onSurface,
                )
                // The name is the text after the last "/", so "docs/report.pdf" gives
                // "report.pdf". Content without a slash is shown whole, and empty content or
                // content ending in "/" gives a blank name, which is replaced by "File".
                Text(
                    text = message.content.substringAfterLast("/").ifBlank { "File" },
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs),
                )

                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Shows only a microphone icon and the time inside the extraLarge shape. Nothing plays here, and
 * the tap is forwarded to onClick.
 */
@Composable
fun AudioMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Wider horizontal padding than vertical keeps the icon and time centred in a wide, short
        // bubble.
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(shape = SeldaroDesignSystem.shapes.extraLarge)
                .clickable(onClick = onClick)
                .background(
                    color = if (isSelf) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = "Audio",
                    tint = MaterialTheme.colorScheme.onSurface,
                )
                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
