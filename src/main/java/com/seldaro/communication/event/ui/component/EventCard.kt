/*
 * Renders one event as a tappable card, and a tap anywhere on the card passes that Event to
 * onClick. A header row places a weighted title and description column beside two icon buttons.
 * Below it come a date row and a bottom row that pairs the meeting place with a guest avatar
 * group. The meetingType string is compared against MeetingType values to pick both the icon and
 * the label, and the comma-separated guests string is split into the list that AvatarGroup
 * receives.
 */
package com.seldaro.communication.event.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.model.MeetingType
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.theme.SeldaroDesignSystem

private val shareIcon = @Composable {
    Icon(
        Icons.Default.Share,
        "Share",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private val moreIcon = @Composable {
    Icon(
        Icons.Default.MoreVert,
        "More",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Event card UI component
 * Displays an event with title, description, date, location, guests, and action buttons
 */
@Composable
fun EventCard(
    event: Event,
    onClick: (Event) -> Unit
) {
    // Modifier order matters here: the first padding acts as an outer margin, clip then rounds the
    // surface so the background and the click ripple stay inside the medium shape, and the last
    // padding insets the content while the whole rounded area stays clickable. Moving clickable
    // after that inner padding would shrink the tap target to the content alone.
    Column(
            modifier =
                    Modifier.fillMaxWidth()
                            .padding(
                                    horizontal = SeldaroDesignSystem.spacing.md,
                                    vertical = SeldaroDesignSystem.spacing.xs
                            )
                    .clip(SeldaroDesignSystem.shapes.medium)
                            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                            .clickable { onClick(event) }
                            .padding(SeldaroDesignSystem.spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // Header: Title, Description, Action Icons
        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
        ) {
            // Title and Description
            Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                // Title and description each stop at two lines with an ellipsis, so the header
                // height stays bounded however long the text is. The weight(1f) on their column
                // gives them whatever width remains after the icon buttons are measured.
                Text(
                        text = event.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge.copy(
                                fontWeight = FontWeight.Bold
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                )
                Spacer(
                        modifier = Modifier.height(SeldaroDesignSystem.spacing.xs)
                )
                Text(
                        text = event.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                )
            }
            
            // Edit and Delete Icons
            Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                // Both buttons use the larger xxl size while their icons are drawn at lg, so the
                // tap area is bigger than the visible glyph.
                IconButton(
                        onClick = {},
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)
                ) {
                    Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                            modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                IconButton(
                        onClick = {},
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)
                ) {
                    Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Delete",
                            modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        
        Spacer(
                modifier = Modifier.height(SeldaroDesignSystem.spacing.sm)
        )
        
        // Date and Time
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                    imageVector = Icons.Default.CalendarMonth,
                    contentDescription = "Date",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(
                    modifier = Modifier.width(SeldaroDesignSystem.spacing.xs)
            )
            // dateTime is shown as given, with no formatting and no line limit, so the string the
            // Event carries appears verbatim and may wrap.
            Text(
                    text = event.dateTime,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
            )
        }
        
        Spacer(
                modifier = Modifier.height(SeldaroDesignSystem.spacing.xs)
        )
        
        // Location and Guests
        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // Location
            Row(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Only IN_PERSON gets the location pin. Every other meetingType falls to the video
                // icon, including values that match none of the MeetingType entries.
                val icon = if (event.meetingType == MeetingType.IN_PERSON.value) {
                    Icons.Default.LocationOn
                } else {
                    Icons.Default.Videocam
                }
                // The label uses the same string comparison. In-person events show their location
                // field, the three known online types show fixed labels, and any unrecognised
                // meetingType is shown as its raw string. For example, a meetingType equal to
                // MeetingType.WEBEX.value gives the video icon and the text Webex meeting.
                val locationText = when (event.meetingType) {
                    MeetingType.IN_PERSON.value -> event.location
                    MeetingType.ZOOM.value -> "Zoom meeting"
                    MeetingType.GOOGLE_MEET.value -> "Google meet meeting"
                    MeetingType.WEBEX.value -> "Webex meeting"
                    else -> event.meetingType
                }
                Icon(
                        imageVector = icon,
                        contentDescription = "Meeting type",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                        tint = MaterialTheme.colorScheme.primary
                )
                Spacer(
                        modifier = Modifier.width(SeldaroDesignSystem.spacing.xs)
                )
                // The enclosing Row is weighted with fill = false, so it takes at most the width
                // left beside the avatars and may be narrower. With maxLines = 1, a long location
                // is ellipsized instead of pushing the avatar group out of the row.
                Text(
                        text = locationText,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                )
            }
            
            // Guest Avatars
            val guestIds = event.guests.split(",").filter { it.isNotEmpty() }
            // Splitting guests on commas and dropping empty pieces turns "a,,b," into [a, b] and
            // an empty string into an empty list, so no blank entry reaches AvatarGroup. The
            // pieces are passed unchanged as avatarUrls, with maxVisible set to 3.
            AvatarGroup(
                    avatarUrls = guestIds,
                    maxVisible = 3,
                    avatarSize = SeldaroDesignSystem.spacing.sectionGap
            )
        }
    }
}
