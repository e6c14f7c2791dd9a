/*
 * Renders a contact-support page: a top bar with back navigation, two cards showing support
 * channels, and a four-field message form whose text is kept across recreation by
 * rememberSaveable. Name and email are prefilled from the signed-in user collected from
 * AuthViewModel, keyed on the user id so that later edits are not overwritten. The send button is
 * enabled only when all four fields are non-empty. Pressing it launches a coroutine that logs the
 * subject, clears subject and message, and sets showSuccess. That flag drives both a snackbar and
 * an effect that waits 3000 ms, hides the snackbar and navigates back.
 */
package com.seldaro.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * Contact Support Screen
 *
 * Support/contact screen with two sections:
 * - Get in touch: support information cards (Email, Phone)
 * - Send us a message: contact form
 */
class ContactSupportScreen {

    /**
     * All state lives in this one composable; the private TopBar and SupportChannelCard helpers
     * below only receive values and callbacks.
     */
    @Composable
    fun Content() {
        // The lambda builds the AuthViewModel handed to rememberViewModel; its authUser flow is
        // the only input used for prefilling the form.
        val authViewModel = rememberViewModel { AuthViewModel() }

        // collectAsState turns the flow into Compose state, so each new user value recomposes and
        // can restart the prefill effect keyed on its id.
        val authUser by authViewModel.authUser.collectAsState()
        val scope = rememberCoroutineScope()
        val adaptiveHorizontalPadding = adaptiveHorizontalPadding()

        val scrollState = rememberScrollState()

        // The empty string is the starting value, and canSend treats it as a missing field until
        // the user types something.
        var name by rememberSaveable { mutableStateOf("") }
        var email by rememberSaveable { mutableStateOf("") }
        var subject by rememberSaveable { mutableStateOf("") }
        var message by rememberSaveable { mutableStateOf("") }
        // Unlike the fields, these two flags use plain remember, so they start again at false
        // after the state is restored.
        var showSuccess by remember { mutableStateOf(false) }
        var isSubmitting by remember { mutableStateOf(false) }

        // Holds the id that was last used to prefill; it is saveable, so a restored screen does
        // not prefill again and overwrite the user's edits.
        var prefilledUserId by rememberSaveable { mutableStateOf("") }

        // Prefill name and email from the signed-in user, once per user
        LaunchedEffect(authUser.id) {
            // An empty id means no signed-in user, so nothing is filled. Example: id "a" arrives
            // and fills the fields; after restoration prefilledUserId is already "a", so edits
            // stay; a switch to id "b" refills with b's data.
            if (authUser.id.isNotEmpty() && authUser.id != prefilledUserId) {
                prefilledUserId = authUser.id
                name = authUser.name
                // A null email becomes an empty string, which keeps the send button disabled until
                // the user types an address.
                email = authUser.email ?: ""
            }
        }

        // The Scaffold's paddingValues are applied before verticalScroll, so the scrolling content
        // starts below the top bar rather than under it.
        Scaffold(
            topBar = {
                TopBar(
                    onBackPress = {
                        AppNavigator.shared().navigateBackSafe()
                    }
                )
            }
        ) { paddingValues ->

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState)
                    .padding(horizontal = adaptiveHorizontalPadding)
                    .padding(vertical = SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
                horizontalAlignment = Alignment.Start
            ) {

                // -------------------------------------------------
                // Section 1 — Get in touch (Support Information)
                // -------------------------------------------------

                Text(
                    text = seldaroString("ui", "get_in_touch"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // Both cards take weight 1f, so they split whatever width is left after the md gap
                // equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    // The displayed contact values come from the "ui" string table like every
                    // label, so changing them means editing that table.
                    SupportChannelCard(
                        icon = Icons.Default.Email,
                        title = seldaroString("ui", "email"),
                        value = seldaroString("ui", "support_friendly_com"),
                        modifier = Modifier.weight(1f)
                    )

                    SupportChannelCard(
                        icon = Icons.Default.Phone,
                        title = seldaroString("ui", "phone"),
                        value = seldaroString("ui", "1_234_567_8900"),
                        modifier = Modifier.weight(1f)
                    )
                }

                // -------------------------------------------------
                // Section 2 — Send us a message (Contact Form)
                // -------------------------------------------------

                Text(
                    text = seldaroString("ui", "send_us_a_message"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // onValueChange writes straight into the saveable state, and each edit recomputes
                // canSend on the next recomposition.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(seldaroString("ui", "name")) },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                    )
                )

                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text(seldaroString("ui", "email")) },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                    )
                )

                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = { Text(seldaroString("ui", "subject")) },
                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                    )
                )

                // The message field grows from 5 to 10 visible lines and scrolls its text once it
                // is longer than that.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = { Text(seldaroString("ui", "message")) },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 5,
                    maxLines = 10,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                    )
                )

                // isNotEmpty counts whitespace as content, so a name of a single space still
                // passes; all four fields must be non-empty for the button to be enabled.
                val canSend = name.isNotEmpty()
                        && email.isNotEmpty()
                        && subject.isNotEmpty()
                        && message.isNotEmpty()

                /* Submit Button Section */

                PremiumCTA(
                    text = seldaroString("ui", "send_message"),
                    onClick = {
                        if (!isSubmitting) {
                            // Set submitting state
                            isSubmitting = true

                            // The isSubmitting check before this launch ignores repeated taps
                            // while a send is in flight; the coroutine runs in the composition's
                            // scope and is cancelled if Content leaves composition.
                            scope.launch {
                                try {
                                    // Only the subject is logged; name, email and message are not
                                    // written to the log.
                                    SeldaroLogger.d("ContactSupportScreen",
                                        "Support ticket submitted: subject=$subject"
                                    )

                                    // Stop loading indicator
                                    isSubmitting = false

                                    // Show success message
                                    showSuccess = true

                                    // Only subject and message are cleared while name and email
                                    // stay, so canSend turns false right after a success until the
                                    // user types a new subject and message.
                                    subject = ""
                                    message = ""
                                } catch(e: Exception) {
                                    // Rethrowing lets coroutine cancellation propagate instead of
                                    // being logged as a failed ticket.
                                    if (e is CancellationException) throw e

                                    // Resetting the flag re-enables the button for a retry; the
                                    // fields are left untouched, so the user's text is not lost.
                                    isSubmitting = false

                                    SeldaroLogger.e("ContactSupportScreen",
                                        "Failed to create ticket: ${e.message}",
                                        e
                                    )
                                }
                            }
                        }
                    },
                    leadingIcon = Icons.AutoMirrored.Filled.Send,
                    enabled = canSend,
                    loading = isSubmitting,
                    loadingText = "Sending\u2026",
                    haptic = SeldaroHapticEvent.Success,
                    modifier = Modifier.fillMaxWidth()
                )

                // A static note shown below the button, built from a single string in the
                // "support" table.
                SeldaroElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = SeldaroDesignSystem.shapes.medium,
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                    ),
                    content = {
                        Text(
                            text = seldaroString("support", "support_response_time"),
                            modifier = Modifier.padding(SeldaroDesignSystem.spacing.md),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )

                // Adds room below the last item on top of the column's own vertical padding, so
                // the note is not flush with the scroll end.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
            }

            // Hide the success message and leave the screen after a short delay
            if (showSuccess) {
                // The effect exists only while showSuccess is true. Tapping Dismiss before 3000 ms
                // sets it false, the if block drops the effect, and the pending delay is
                // cancelled, so the screen does not navigate back.
                LaunchedEffect(showSuccess) {
                    // delay takes milliseconds, so this waits three seconds while the snackbar is
                    // visible.
                    delay(3000)
                    showSuccess = false
                    // The flag is cleared first, so the snackbar is gone before the back
                    // navigation runs.
                    AppNavigator.shared().navigateBackSafe()
                }
            }
        }

        // The snackbar is emitted after the Scaffold in the same composable, so where it is drawn
        // depends on the layout that hosts Content.
        if (showSuccess) {
            // Its Dismiss action clears showSuccess, which both hides this snackbar and cancels
            // the delayed back navigation above.
            Snackbar(
                modifier = Modifier
                    .padding(SeldaroDesignSystem.spacing.lg),
                action = {
                    TextButton(onClick = { showSuccess = false }) {
                        Text(seldaroString("ui", "dismiss"))
                    }
                }
            ) {
                Text(seldaroString("support", "support_ticket_created_successfully"))
            }
        }
    }

}

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental; the caller supplies
 * the back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(onBackPress: () -> Unit) {
    TopAppBar(
        title = { Text(seldaroString("support", "contact_support")) },
        navigationIcon = {
            IconButton(onClick = onBackPress) {
                // The localized description gives screen readers a label for the icon-only back
                // button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = seldaroString("ui", "back"))
            }
        }
    )
}

/** A support channel (email, phone) shown as a small card: icon, channel name and its value. */
@Composable
private fun SupportChannelCard(
    icon: ImageVector,
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied to the card itself, so the weight from the Row sizes the
    // whole card.
    SeldaroElevatedCard(
        modifier = modifier,
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
    ) {
        Column(
            modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
        ) {
            // The icon has a null content description because the title text right below it
            // already names the channel.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The value is set in semi-bold so that it stands out from the smaller label above it.
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}
