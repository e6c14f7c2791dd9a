/*
 * Renders a contact picker that asks for contact permission, starts a contact sync and lists the
 * synced contacts in two sections: registered contacts, which open a conversation, and
 * unregistered ones, which can only be invited. Sync results and progress come from three
 * ContactSyncViewModel flows, while the permission flag and the search text are local Compose
 * state. The permission launcher's callback and a one-time startup effect are the only places that
 * call syncContacts. Picking a registered contact asks ConversationViewModel to create the
 * conversation, and the screen leaves the picker for the details route only when a conversation
 * comes back.
 */
package com.seldaro.communication.participant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.contact.reader.rememberContactPermissionLauncher
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.ui.component.ParticipantAction
import com.seldaro.communication.participant.ui.component.ParticipantCard
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

import kotlinx.coroutines.delay

/**
 * Screen for selecting participants to start conversations.
 * Shows synced device contacts — registered users first, then unregistered with Invite button.
 */
class ParticipantPickerScreen(
    private val param: NavArgs,
    private val title: String = "Select Participant"
) {
    /**
     * Recomposes whenever a collected flow or a local state value changes. The three branches at
     * the bottom are chosen from hasPermission and isSyncing so that exactly one of spinner,
     * permission nudge or contact list is shown at any time.
     */
    @Composable
    fun Content() {
        val conversationViewModel = rememberViewModel { ConversationViewModel() }
        val syncViewModel = rememberViewModel { ContactSyncViewModel() }
        // Read on every composition from the shared instance; used only by onInviteContact below.
        val config = SeldaroCommunication.shared().config

        val registeredContacts by syncViewModel.syncedContacts.collectAsState()
        val unregisteredContacts by syncViewModel.unregisteredContacts.collectAsState()
        val isSyncing by syncViewModel.isSyncing.collectAsState()

        var searchText by remember { mutableStateOf("") }
        // Seeded once from hasContactPermission when first composed; afterwards only the launcher
        // callback below changes it.
        var hasPermission by remember { mutableStateOf(syncViewModel.hasContactPermission()) }
        // Set before the automatic request, so the startup effect can only request permission
        // once. Like all remembered values, it resets if the screen leaves composition.
        var permissionRequestTriggered by remember { mutableStateOf(false) }

        // Runs on every recomposition, so it logs again each time a count or flag changes.
        SeldaroLogger.d("ParticipantPickerScreen", "Rendering - " +
                "registered: ${registeredContacts.size}, " +
                "unregistered: ${unregisteredContacts.size}, " +
                "syncing: $isSyncing, " +
                "hasPermission: $hasPermission")

        // Setting hasPermission here moves the UI off the nudge branch once access is granted. A
        // denial leaves the nudge visible and starts no sync.
        val permissionLauncher = rememberContactPermissionLauncher { granted ->
            SeldaroLogger.d("ParticipantPickerScreen", "Permission callback - granted: $granted")
            hasPermission = granted
            if (granted) {
                SeldaroLogger.d("ParticipantPickerScreen", "Permission granted - starting sync")
                syncViewModel.syncContacts()
            }
        }

        // Keyed on a constant, so the body runs once when Content enters composition and not on
        // later recompositions.
        LaunchedEffect(true) {
            SeldaroLogger.d("ParticipantPickerScreen", "LaunchedEffect triggered - " +
                    "hasPermission: $hasPermission, permissionRequestTriggered: $permissionRequestTriggered")

            // Waits 100 ms before checking. The state reads below see the values current after the
            // delay because they go through the delegated state.
            delay(100)

            // Three cases. No permission and not yet requested launches the request. Permission
            // already held starts the sync directly. No permission with a request already
            // triggered does nothing.
            if (!hasPermission && !permissionRequestTriggered) {
                permissionRequestTriggered = true
                SeldaroLogger.d("ParticipantPickerScreen", "Requesting permission...")
                permissionLauncher()
            } else if (hasPermission) {
                SeldaroLogger.d("ParticipantPickerScreen", "Permission already granted - starting sync")
                syncViewModel.syncContacts()
            }
        }

        // Filter contacts by search text
        val filteredRegistered = remember(searchText, registeredContacts) {
            // A blank query, such as "  ", returns the list unchanged. The result is recomputed
            // only when the search text or the list changes.
            if (searchText.isBlank()) registeredContacts
            else {
                // Only the name is compared case-insensitively. For example, "ANN" becomes "ann"
                // and matches "Anna Lee", and "555" matches the phone number "+1 555 0100". Phone
                // numbers are matched as raw substrings, so "5550100" does not match "555 0100".
                val query = searchText.lowercase()
                registeredContacts.filter {
                    it.displayName.lowercase().contains(query) ||
                            it.phoneNumber.contains(query)
                }
            }
        }

        // Same filtering rule as for registered contacts, applied to the unregistered list.
        val filteredUnregistered = remember(searchText, unregisteredContacts) {
            if (searchText.isBlank()) unregisteredContacts
            else {
                val query = searchText.lowercase()
                unregisteredContacts.filter {
                    it.displayName.lowercase().contains(query) ||
                            it.phoneNumber.contains(query)
                }
            }
        }

        // Opens (or creates) the conversation with the participant and navigates to its details
        fun onParticipantSelected(participant: Participant) {
            // The callback receives null when creation fails. In that case the early return leaves
            // the user on the picker with nothing else changed.
            conversationViewModel.createConversation(
                participantId = participant.userId,
                businessId = param.businessId
            ) { createdConversation ->
                val navArgs = if (createdConversation != null) {
                    // copy keeps every other field of the incoming NavArgs, including businessId,
                    // and replaces only id with the new conversation's id.
                    param.copy(id = createdConversation.id)
                } else {
                    SeldaroLogger.d("ParticipantPickerScreen", "Conversation creation failed - staying on picker")
                    return@createConversation
                }
                // Navigating back first and then to the details route puts the details screen
                // where the picker was instead of on top of it, as far as navigateBackSafe pops
                // this screen.
                AppNavigator.shared().navigateBackSafe()
                AppNavigator.shared().navigate("chat/conversations/details/", navArgs)
            }
        }

        fun onInviteContact(participant: Participant) {
            // When the app config has no onInviteContact callback, the safe call makes the invite
            // a no-op. The phone number is passed first, then the display name.
            config.onInviteContact?.invoke(participant.phoneNumber, participant.displayName)
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar
            SeldaroTopBar(
                title = title,
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // Search bar
            TextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
                placeholder = { Text("Search contacts") },
                singleLine = true,
                shape = SeldaroDesignSystem.shapes.glass,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )

            // Create contact button
            SeldaroFilledCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = SeldaroDesignSystem.spacing.lg,
                        vertical = SeldaroDesignSystem.spacing.sm
                    )
                    .clickable {
                        // Passes the picker's NavArgs unchanged, so the create-contact screen
                        // receives the same businessId and id.
                        val navArgs = param
                        AppNavigator.shared().navigate(
                            "chat/conversations/create-contact/",
                            navArgs
                        )
                    },
                shape = SeldaroDesignSystem.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Text("New Contact")
            }

            // Sync progress indicator
            if (isSyncing) {
                // Shown for the whole sync, whatever the permission state. Both other branches are
                // hidden while it is visible.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xxl),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Permission nudge banner
            if (!hasPermission && !isSyncing) {
                // The Grant Access button calls the launcher directly without checking
                // permissionRequestTriggered, so the user can retry any number of times.
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Allow access to contacts to find friends",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                    Button(
                        onClick = { permissionLauncher() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        Text("Grant Access")
                    }
                }
            }

            // Contact list
            if (hasPermission && !isSyncing) {
                // Tests the unfiltered lists. A search that matches nothing therefore shows an
                // empty list area rather than this message.
                if (registeredContacts.isEmpty() && unregisteredContacts.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No contacts found",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // weight(1f) gives the list the column's remaining height below the top bar,
                    // search field and New Contact card, so the list scrolls in that space.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // Registered contacts
                        if (filteredRegistered.isNotEmpty()) {
                            // Each section header is emitted only when its filtered list is
                            // non-empty, so a search can hide one section entirely.
                            item {
                                Text(
                                    text = "REGISTERED CONTACTS",
                                    modifier = Modifier.fillMaxWidth().padding(start = SeldaroDesignSystem.spacing.lg, top = SeldaroDesignSystem.spacing.lg, bottom = SeldaroDesignSystem.spacing.xs, end = SeldaroDesignSystem.spacing.lg),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }

                            // LazyColumn keys must be unique across the whole list. This section
                            // relies on userIds being distinct and on none of them equalling a
                            // phone number used as a key in the invite section. The card tap and
                            // its action button both open the conversation.
                            items(
                                items = filteredRegistered,
                                key = { it.userId }
                            ) { contact ->
                                ParticipantCard(
                                    participant = contact,
                                    action = ParticipantAction.MESSAGE,
                                    onClick = { participant -> onParticipantSelected(participant) },
                                    onActionClick = { participant -> onParticipantSelected(participant) }
                                )
                            }
                        }

                        // Unregistered contacts
                        if (filteredUnregistered.isNotEmpty()) {
                            item {
                                Text(
                                    text = "INVITE CONTACTS",
                                    modifier = Modifier.fillMaxWidth().padding(start = SeldaroDesignSystem.spacing.lg, top = SeldaroDesignSystem.spacing.lg, bottom = SeldaroDesignSystem.spacing.xs, end = SeldaroDesignSystem.spacing.lg),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }

                            // Keyed by phone number, so two unregistered contacts must not share a
                            // number. The card tap and its action button both send an invite.
                            items(
                                items = filteredUnregistered,
                                key = { it.phoneNumber }
                            ) { contact ->
                                ParticipantCard(
                                    participant = contact,
                                    action = ParticipantAction.INVITE,
                                    onClick = { participant -> onInviteContact(participant) },
                                    onActionClick = { participant -> onInviteContact(participant) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
