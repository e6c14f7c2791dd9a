/*
 * Collects a six-digit MPIN twice and, when both entries are valid and equal, passes it to
 * AuthViewModel.setPassword for the id held in tempAuthUser. The two text fields write into
 * remembered TextFieldValue state, and the Continue button runs a local validation function that
 * reads that state. A local showError flag drives the mismatch message. Errors from the view model
 * arrive through the setPasswordError flow and are shown under the button. The top bar's back
 * action goes through AppNavigator.goBackAuth.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.CustomTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own; every value lives in remember blocks inside Content, so it survives
 * recomposition but is reset when Content leaves the composition.
 */
class SetMPinScreen {

    @Composable
    fun Content() {
        val viewModel: AuthViewModel = rememberViewModel { AuthViewModel() }

        // Written only by the first field's onChanged callback and read only when Continue is
        // pressed; the field call passes no value back into the field.
        var mpin by remember { mutableStateOf(TextFieldValue("")) }
        var confirmMpin by remember { mutableStateOf(TextFieldValue("")) }
        var showPassword by remember { mutableStateOf(false) }
        // Set only when two otherwise valid entries differ, and kept separate from the view
        // model's error.
        var showError by remember { mutableStateOf(false) }

        // Collected as Compose state, so a new error string from the view model recomposes the
        // screen; an empty string shows nothing.
        val error by viewModel.setPasswordError.collectAsState()

        // Handle the continue button click logic
        fun onClickContinue() {
            // Clearing first hides a mismatch message from an earlier press, so it reappears only
            // if the current entries still differ.
            showError = false
            // Trimming lets surrounding spaces pass, so " 123456 " becomes "123456" with length 6.
            // Entries that fail the length, digit or user id test leave the screen unchanged with
            // no message.
            val mpinText = mpin.text.trim()
            val confirmMpinText = confirmMpin.text.trim()

            // Validate MPIN length and matching
            if (mpinText.length == 6 && confirmMpinText.length == 6 &&
                mpinText.all { it in '0'..'9' } && confirmMpinText.all { it in '0'..'9' } &&
                viewModel.tempAuthUser.value.id.isNotEmpty()
            ) {
                // This check is reached only when both entries are six digits. For example, 123456
                // against 123457 sets the flag and returns before setPassword is called.
                if (mpinText != confirmMpinText) {
                    showError = true
                    return
                }

                // Save the MPIN as the user's password
                viewModel.setPassword(viewModel.tempAuthUser.value.id, mpinText)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header
            SeldaroTopBar(
                title = seldaroString("ui", "set_mpin"),
                onBack = { AppNavigator.shared().goBackAuth() }
            )
            // Receives the same view model instance that handles the setPassword call made from
            // this screen.
            SeldaroLoader(viewModel)

            // Main content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.xxxl),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Create MPIN input field
                CustomTextField(
                    placeholder = "******",
                    trailingIcon = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/remote_icons%2Flock.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                    keyboardType = KeyboardType.Phone,
                    label = seldaroString("ui", "6_digit_mpin"),
                    visualTransformation = PasswordVisualTransformation(),
                    onChanged = {
                        mpin = it
                    }
                )

                // Confirm MPIN input field
                CustomTextField(
                    placeholder = "******",
                    trailingIcon = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/remote_icons%2Flock.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                    keyboardType = KeyboardType.Phone,
                    label = seldaroString("ui", "re_enter_mpin"),
                    visualTransformation = PasswordVisualTransformation(),
                    onChanged = {
                        confirmMpin = it
                    }
                )

                // Show error if MPINs do not match
                if (showError) {
                    // Appears below the two fields only while showError is true, that is after a
                    // press with mismatched entries.
                    Text(
                        text = seldaroString("ui", "mpin_does_not_match"),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm)
                    )
                }

                // Takes 30 percent of the height available to it, pushing the button down; the
                // matching spacer after the button balances it.
                Spacer(modifier = Modifier.fillMaxHeight(0.3f))

                // Continue button
                SeldaroButton(
                    text = seldaroString("ui", "continue"),
                    onClick = { onClickContinue() }
                )

                // Display error if password update fails
                if (error.isNotEmpty()) {
                    // Shows the view model's message text unchanged, centered across the full
                    // width.
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SeldaroDesignSystem.spacing.sm)
                    )
                }

                // A second 30 percent spacer after the button, mirroring the one above it.
                Spacer(modifier = Modifier.fillMaxHeight(0.3f))
            }
        }
    }
}
