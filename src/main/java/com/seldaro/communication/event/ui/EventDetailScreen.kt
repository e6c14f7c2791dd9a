/*
 * Shows one selected event from EventViewModel as a top bar, a scrolling list of details, RSVP
 * buttons and an activity entry, with a comment input bar fixed below the list. Content reads the
 * view model's selectedEvent state, draws nothing while it is null, and sends RSVP taps back to
 * the view model together with the event's id. ActivityFeedItem and CommentInputBar are standalone
 * composables that Content places in its layout. CommentInputBar keeps its own draft text and
 * passes it out through onSend only when a non-blank draft is sent, then clears it. Back taps go
 * through AppNavigator's shared instance.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.event.ui.component.RsvpButtons
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.model.RsvpStatus
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Holds no state of its own; all event data comes from the view model created inside Content, so
 * the class only groups the screen's composable.
 */
class EventDetailScreen {
    @Composable
    fun Content() {
        // The factory lambda passed to rememberViewModel constructs the EventViewModel that
        // supplies the selected event and receives RSVP calls.
        val viewModel = rememberViewModel { EventViewModel() }
        // collectAsState turns the selectedEvent StateFlow into Compose state, so each new value
        // it emits recomposes Content.
        val event by viewModel.selectedEvent.collectAsState()
        
        // While no event is selected, Content returns early and draws nothing, top bar included;
        // it draws again once selectedEvent becomes non-null.
        if (event == null) return
        // The !! is needed because a property delegated with by cannot be smart-cast after the
        // null check; copying it into a local val lets every lambda below capture a non-null
        // Event.
        val currentEvent: Event = event!!

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SeldaroTopBar(
                title = "Events",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // The list takes the remaining height so the input bar below stays visible
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = SeldaroDesignSystem.spacing.md),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                // Each item block is one lazily composed list entry; spacedBy puts md spacing
                // between entries, while spacing inside an entry comes only from the explicit
                // Spacers.
                item {
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                    // 3. Title & Organized By
                    Text(text = currentEvent.title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(text = "Organized by ${currentEvent.organizerName}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                // 4. Event Info Card
                item {
                    // Modifier order matters here: clip comes before background so the fill
                    // follows the rounded medium shape, and padding comes last so the content sits
                    // inside the filled area.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(SeldaroDesignSystem.shapes.medium)
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .padding(SeldaroDesignSystem.spacing.lg),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.CalendarMonth, contentDescription = "Date", modifier = Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
                            Text(text = currentEvent.dateTime, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        }
                        
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Group, contentDescription = "Guests", modifier = Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
                            // Counts the comma-separated names that are not blank, e.g. "x, y,, "
                            // splits into four parts, two survive the trim check, and the label
                            // reads +2 Guests; an empty string gives +0 Guests.
                            val guestCount = currentEvent.guests.split(",").filter { it.trim().isNotEmpty() }.size
                            Text(text = "+$guestCount Guests", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.primary)
                        }

                        // The location row is left out for an empty string, so the card then shows
                        // only the date and guests rows; a string of spaces still passes
                        // isNotEmpty and is shown.
                        if (currentEvent.location.isNotEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.LocationOn, contentDescription = "Location", modifier = Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
                                Column(verticalArrangement = Arrangement.Top) {
                                    Text(text = currentEvent.location, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                                    Text(text = "Get Direction", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }

                // 5. About Event
                item {
                    Text(text = "About Event", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                    Text(
                        text = currentEvent.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // 6. Participation
                item {
                    // Each button sends the event's id and the matching RsvpStatus value to
                    // viewModel.rsvp; the screen itself keeps no record of which answer was
                    // chosen.
                    RsvpButtons(
                        onYes = { viewModel.rsvp(currentEvent.id, RsvpStatus.YES.value) },
                        onMaybe = { viewModel.rsvp(currentEvent.id, RsvpStatus.MAYBE.value) },
                        onNo = { viewModel.rsvp(currentEvent.id, RsvpStatus.NO.value) }
                    )
                }

                // 7. Comments
                item {
                    Text("Comments", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
                }
                
                // 8. Activity Feed
                item {
                    // ifEmpty replaces only an empty organizer name, giving Someone created this
                    // event; a name made only of spaces is kept as it is.
                    ActivityFeedItem(name = currentEvent.organizerName.ifEmpty { "Someone" }, action = "created this event", time = "Today")
                }

                item {
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
                }
            }

            // 9. Comment Input Bar (Fixed at bottom)
            CommentInputBar { }
        }
    }
}

/**
 * Draws one activity line: a circular avatar placeholder with a person icon, then the name and
 * action above a smaller time label.
 */
@Composable
fun ActivityFeedItem(
    name: String,
    action: String,
    time: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Clipping to CircleShape before the background makes the avatar a filled circle of size
        // xxxl, with the xl icon centered in it.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.xxxl)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "Activity author",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl)
            )
        }
        
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
        
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Name and action are joined by a single space into one sentence, e.g. Someone and
            // created this event give Someone created this event.
            Text(
                text = "$name $action", 
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = time, 
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * A single-line comment field placed between two small icon buttons and a round send button; the
 * draft lives here rather than in the caller and leaves only through onSend.
 */
@Composable
fun CommentInputBar(
    onSend: (String) -> Unit
) {
    // remember keeps the draft across recompositions of this bar; it starts empty and is reset
    // after each send.
    var value by remember { mutableStateOf("") }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs), 
        horizontalArrangement = Arrangement.Start, 
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { }
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { }
        
        // weight(1f) gives the field whatever width remains after the fixed-size buttons and
        // spacer, and the transparent borders leave only the filled, rounded container visible.
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .weight(1f)
                .height(SeldaroDesignSystem.spacing.buttonCompact),
            placeholder = { Text(text = "Write a comment...") },
            singleLine = true,
            shape = SeldaroDesignSystem.shapes.extraLarge,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
        // The send button is a primary-colored circle of size huge; passing CircleShape to
        // background draws the color as a circle without a separate clip.
        IconButton(
            onClick = { 
                if (value.isNotBlank()) {
                    // Blank drafts, empty or only whitespace, are ignored; any other draft is
                    // passed on exactly as typed, untrimmed, so "  hi " is sent with its spaces.
                    onSend(value)
                    // The field is cleared only after onSend returns, so if onSend throws, the
                    // draft stays in the field.
                    value = ""
                }
            }, 
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.huge)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
        ) { }
    }
}
