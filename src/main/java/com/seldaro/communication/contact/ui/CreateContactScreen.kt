/*
 * Builds a scrollable form for entering a new contact by hand and, on save, turns the entered
 * values into a Participant that is handed to ContactSyncViewModel. Each field's text lives in
 * remembered Compose state inside Content, and every keystroke writes back to that state, which
 * recomposes the form. One Boolean error state is shared between the screen's error message and
 * the mobile field, so a failed save sets both and typing in the first name or mobile field clears
 * both. Saving needs a non-blank first name and mobile number; on success the contact is passed to
 * the view model and the screen navigates back.
 */
package com.seldaro.communication.contact.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * CreateContactScreen
 *
 * Full screen for creating a new contact manually.
 * Uses Seldaro design system components for UI consistency.
 */
class CreateContactScreen {

    /**
     * Each recomposition rebuilds the whole form from the remembered values below. Those values
     * survive recomposition but are dropped when the screen leaves the composition, so an unsaved
     * form is lost when the user navigates back.
     */
    @Composable
    fun Content() {
        // The view model comes from rememberViewModel with a factory lambda, and only the Save
        // button uses it, through addManualContact.
        val viewModel = rememberViewModel { ContactSyncViewModel() }

        // Form state
        var firstName by remember { mutableStateOf("") }
        // Only firstName and mobileNumber are checked on save; the other text fields may stay
        // empty.
        var lastName by remember { mutableStateOf("") }
        var mobileNumber by remember { mutableStateOf("") }
        // Starts as "+1" and changes only when the mobile field reports a dial code change, so a
        // number saved without such a change is prefixed with "+1".
        var countryCode by remember { mutableStateOf("+1") }
        var company by remember { mutableStateOf("") }
        var jobTitle by remember { mutableStateOf("") }
        var department by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }

        // The state object itself is shared with the mobile field
        val isErrorState: MutableState<Boolean> = remember { mutableStateOf(false) }
        // Delegating to the same MutableState that is passed to MobileTextField means every write
        // to isError also changes the error flag that the field reads, with no second copy to keep
        // in sync.
        var isError by isErrorState

        // The top bar sits outside the scrolling column, so it stays fixed while the form scrolls
        // beneath it.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Top Bar
            SeldaroTopBar(
                title = "Create Contact",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // Form Content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                // Avatar Preview Card
                SeldaroFilledCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = SeldaroDesignSystem.shapes.large,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    // A 56 dp circle centred in a 64 dp box spans 4 to 60 dp. The 28 dp badge
                    // aligned bottom-end spans 36 to 64 dp, so it overlaps the circle's
                    // lower-right edge.
                    Row(
                        modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Avatar Container
                        Box(
                            modifier = Modifier.size(64.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Main Circle
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .background(
                                        color = MaterialTheme.colorScheme.primary,
                                        shape = CircleShape
                                    )
                            )

                            // Edit Badge
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(28.dp)
                                    .background(
                                        color = MaterialTheme.colorScheme.surface,
                                        shape = CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "‚úèÔ∏è",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))

                        // The secondary caption uses the on-container colour at 70% alpha, so it
                        // reads as a hint under the title.
                        Column {
                            Text(
                                text = "Profile Photo",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
                            Text(
                                text = "Tap to add a photo",
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }

                // Section: Basic Information
                Text(
                    text = "Basic Information",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm)
                )

                // First Name
                SeldaroTextField(
                    value = firstName,
                    onValueChange = {
                        firstName = it
                        isError = false
                    },
                    label = "First Name *",
                    placeholder = "Enter first name"
                )

                // Last Name
                SeldaroTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    label = "Last Name",
                    placeholder = "Enter last name"
                )

                // A separate label is drawn above the mobile field because the field's own label,
                // "Phone number", has no required marker. The asterisk here matches the first name
                // label and the error message.
                Text(
                    text = "Mobile Number *",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Medium
                    ),
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs)
                )
                // The field reports an object, and only its text is stored. The country part
                // arrives separately through onDialCodeChange. No format or digit check happens
                // here; Save only requires the text to be non-blank.
                MobileTextField(
                    mobile = mobileNumber,
                    label = "Phone number",
                    placeholder = "Mobile",
                    trailingIcon = "",
                    errorState = isErrorState,
                    onChanged = {
                        mobileNumber = it.text
                        isError = false
                    },
                    onDialCodeChange = {
                        countryCode = it.countryPhoneCode
                    },
                    visualTransformation = VisualTransformation.None,
                )

                // Section headers after the first add lg top padding on top of the column's md
                // spacing, which sets each group apart from the fields above it.
                Text(
                    text = "Work Information (Optional)",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.lg)
                )

                // Company
                SeldaroTextField(
                    value = company,
                    onValueChange = { company = it },
                    label = "Company",
                    placeholder = "Enter company name"
                )

                // Job Title
                SeldaroTextField(
                    value = jobTitle,
                    onValueChange = { jobTitle = it },
                    label = "Job Title",
                    placeholder = "Enter job title"
                )

                // Department
                SeldaroTextField(
                    value = department,
                    onValueChange = { department = it },
                    label = "Department",
                    placeholder = "Enter department"
                )

                Text(
                    text = "Additional Information (Optional)",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.lg)
                )

                // Notes
                SeldaroTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = "Notes",
                    placeholder = "Add any notes...",
                    singleLine = false,
                    maxLines = 4
                )

                // Error message
                if (isError) {
                    // Appears only after a failed save. It disappears once the user edits the
                    // first name or mobile number, because those two handlers reset isError;
                    // editing any other field leaves it visible.
                    Text(
                        text = "Please fill in all required fields (*)",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs)
                    )
                }

                // Save Button
                Button(
                    onClick = {
                        if (firstName.isNotBlank() && mobileNumber.isNotBlank()) {
                            // Create Participant object
                            val fullName = buildString {
                                // Example: a first name of " Ana " and a last name of " Lee " give
                                // "Ana Lee". A blank last name gives just "Ana", with no trailing
                                // space.
                                append(firstName.trim())
                                if (lastName.isNotBlank()) {
                                    append(" ")
                                    append(lastName.trim())
                                }
                            }

                            // The stored mobile text is joined as typed, with no trimming or
                            // formatting. For example, "+1" and "5551234" give "+15551234".
                            val fullMobileNumber = "$countryCode$mobileNumber"

                            // The arguments are positional: an empty string, the joined name, the
                            // company (or, when it is blank, the same country code plus number as
                            // fullMobileNumber), then that full number and false. With a company
                            // of "   " and the number above, the third argument is "+15551234".
                            val participant = Participant(
                                "",
                                fullName,
                                company.ifBlank { countryCode + mobileNumber },  // Company, or the full number when blank
                                fullMobileNumber,
                                false
                            )

                            // The contact is handed to the view model before navigating back, so
                            // the call is made while this screen is still composed. Its result is
                            // neither awaited nor checked here.
                            viewModel.addManualContact(participant)

                            // Navigate back
                            AppNavigator.shared().navigateBackSafe()
                        } else {
                            // Setting the shared state shows the message below the notes field and
                            // also passes the same error flag to the mobile field through
                            // isErrorState.
                            isError = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = SeldaroDesignSystem.spacing.lg),
                    shape = SeldaroDesignSystem.shapes.medium,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // The button stays enabled whatever the input; validation happens only inside
                    // onClick.
                    Text(
                        text = "Save to Contacts",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = FontWeight.SemiBold
                        ),
                        modifier = Modifier.padding(vertical = SeldaroDesignSystem.spacing.xs)
                    )
                }
            }
        }
    }
}
