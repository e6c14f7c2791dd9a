/*
 * Shows a form for editing the signed-in user's name, email, phone and address, and sends the
 * edits through AuthViewModel.updateProfile. The model's authUser flow is collected as Compose
 * state. A keyed effect copies that user into four saveable text fields once per user id, and
 * after that only typing changes them. Pressing save trims each field, turns blank ones into null
 * and passes them along with the current user id. On success an alert is shown and the screen
 * navigates back; on error the returned message is shown in an alert and the form stays as it is.
 */
package com.seldaro.ui.screens.account.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * Holds a single composable, Content, which keeps all form state in rememberSaveable slots rather
 * than in class fields.
 */
class UpdateAccountScreen {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // The three alert texts are looked up here during composition and captured by the save
        // callbacks, which run later when updateProfile reports back.
        val successTitle = seldaroString("ui", "success")
        val errorTitle = seldaroString("ui", "error")
        val profileUpdatedMessage = seldaroString("ui", "profile_updated_successfully")
        val model = rememberViewModel { AuthViewModel() }
        // Collected as State rather than delegated, so the effect and the click handler read
        // authUser.value at the moment they run and get the latest user.
        val authUser = model.authUser.collectAsState()
        val horizontalPadding = adaptiveHorizontalPadding()
        val scrollState = rememberScrollState()

        // Each draft starts empty and is filled by the effect below; rememberSaveable keeps typed
        // text across configuration changes such as rotation.
        var name by rememberSaveable { mutableStateOf("") }
        var email by rememberSaveable { mutableStateOf("") }
        var phone by rememberSaveable { mutableStateOf("") }
        var address by rememberSaveable { mutableStateOf("") }
        // Records the id the form was last filled from. It is saved with the drafts, so when the
        // screen is recreated for user "a1", seededUserId is already "a1". Seeding is then skipped
        // and the user's unsaved edits are kept.
        var seededUserId by rememberSaveable { mutableStateOf("") }

        // Fill the form from the signed-in user once per user id.
        LaunchedEffect(authUser.value.id) {
            // The effect is keyed on the id alone, so updates to other fields of the same user do
            // not relaunch this block or overwrite what was typed.
            val user = authUser.value
            // An empty id means no user has been loaded yet, so the fields stay blank and the
            // effect runs again once a real id arrives.
            if (user.id.isNotEmpty() && user.id != seededUserId) {
                name = user.name
                // email may be null on the user, so it is shown as an empty field; name, mobile
                // and address are copied as they are.
                email = user.email ?: ""
                phone = user.mobile
                address = user.address
                seededUserId = user.id
            }
        }

        // The Scaffold's insets are applied before verticalScroll so the scrolling area starts
        // below the top bar. The later horizontal and vertical padding sits inside the scrolled
        // content.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = seldaroString("ui", "update_account")) }
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState)
                    .padding(horizontal = horizontalPadding)
                    .padding(vertical = SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
                horizontalAlignment = Alignment.Start
            ) {
                // Groups the heading and the four fields with the smaller md gap. The outer column
                // puts the larger xxl gap between this group, the save button and the spacer.
                Column(
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    horizontalAlignment = Alignment.Start
                ) {
                    val basicInformation = seldaroString("ui", "basic_information")
                    Text(
                        text = basicInformation,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    // Each field writes every keystroke straight into its draft. No check runs
                    // while typing; only the trimmed emptiness test that enables save looks at the
                    // values.
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = name,
                        onValueChange = { updatedName ->
                            name = updatedName
                        },
                        label = { Text(text = seldaroString("ui", "name")) },
                        leadingIcon = { Icon(imageVector = Icons.Default.Person, contentDescription = null) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    )

                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = email,
                        onValueChange = { updatedEmail ->
                            email = updatedEmail
                        },
                        label = { Text(text = seldaroString("ui", "email")) },
                        leadingIcon = { Icon(imageVector = Icons.Default.Email, contentDescription = null) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    )

                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = phone,
                        onValueChange = { updatedPhone ->
                            phone = updatedPhone
                        },
                        label = { Text(text = seldaroString("ui", "phone")) },
                        leadingIcon = { Icon(imageVector = Icons.Default.Phone, contentDescription = null) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    )

                    // Address is the only multi-line field: it grows from three to five visible
                    // lines instead of using singleLine.
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = address,
                        onValueChange = { updatedAddress ->
                            address = updatedAddress
                        },
                        label = { Text(text = seldaroString("ui", "address")) },
                        leadingIcon = { Icon(imageVector = Icons.Default.LocationOn, contentDescription = null) },
                        minLines = 3,
                        maxLines = 5,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    )
                }

                // Save is enabled only while name and email are non-blank after trimming, so
                // cleanName and cleanEmail are non-null whenever onClick runs. Phone and address
                // can still reach updateProfile as null: a phone of "  " becomes null, while a
                // name of " Ana " becomes "Ana". The user id is read from authUser at click time.
                // On success an alert is shown and the screen navigates back. On failure the error
                // text becomes the alert message and the drafts remain for another try.
                PremiumCTA(
                    text = seldaroString("ui", "save_changes"),
                    onClick = {
                        val user = authUser.value
                        val cleanName = name.trim().ifEmpty { null }
                        val cleanEmail = email.trim().ifEmpty { null }
                        val cleanPhone = phone.trim().ifEmpty { null }
                        val cleanAddress = address.trim().ifEmpty { null }
                        model.updateProfile(
                            userId = user.id,
                            name = cleanName,
                            email = cleanEmail,
                            mobile = cleanPhone,
                            address = cleanAddress,
                            onSuccess = {
                                AlertHandler.shared().showAlert(
                                    title = successTitle,
                                    message = profileUpdatedMessage
                                )
                                AppNavigator.shared().navigateBackSafe()
                            },
                            onError = { error ->
                                AlertHandler.shared().showAlert(
                                    title = errorTitle,
                                    message = error
                                )
                            }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Icons.Default.Save,
                    enabled = name.trim().isNotEmpty() && email.trim().isNotEmpty(),
                    haptic = SeldaroHapticEvent.Success
                )

                // Adds room below the save button, on top of the column's own bottom padding and
                // the xxl gap before it.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
            }
        }
    }
}
