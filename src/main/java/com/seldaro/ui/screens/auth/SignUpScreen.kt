/*
 * Renders the sign-up step that asks the user for a name and hands it, together with a mobile
 * number already held by the auth view model, to that view model's register call. Content reads
 * the number and register error from the view model, keeps the typed name and a validation flag in
 * local Compose state, and only calls onClickRegister after the Continue handler accepts the
 * trimmed name. Errors shown come from two sources: the local length check and whatever error
 * string the view model publishes.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.DefaultBackArrow
import com.seldaro.ui.component.ErrorSuggestion
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.CustomTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class SignUpScreen {

    @Composable
    fun Content() {

        // The view model is created through rememberViewModel, so the same AuthViewModel instance
        // backs this screen across recompositions instead of a fresh one being built each time.
        val authViewModel = rememberViewModel { AuthViewModel() }

        // The number is read from the view model on each composition and becomes an empty string
        // when mobile holds null, so register can receive "" as the number.
        val number: String = authViewModel.mobile.value.orEmpty()
        // TextFieldValue.Saver lets the typed name survive configuration changes and saved-state
        // restoration, whereas startValidation below uses plain remember and resets to false after
        // recreation.
        var firstName by rememberSaveable(stateSaver = TextFieldValue.Saver) {
            mutableStateOf(TextFieldValue(""))
        }
        val startValidation = remember { mutableStateOf(false) }
        // Collecting as state makes the screen recompose whenever the view model emits a new
        // register error string.
        val registerError = authViewModel.registerError.collectAsState()

        Column(
            modifier = Modifier.fillMaxSize().padding(SeldaroDesignSystem.spacing.xxxl),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SeldaroLoader(authViewModel)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights split the row 0.7 to 1, so the arrow box gets about 41% and the
                // title about 59% of the width; on a 340-wide row that is 140 and 200.
                Box(modifier = Modifier.weight(0.7f)) {
                    DefaultBackArrow(
                        onClick = {
                            AppNavigator.shared().navigateBackSafe()
                        },
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Sign Up",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style= MaterialTheme.typography.titleMedium,
                    )
                }
            }

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.minTouch))


            Text(
                text = "Create Account",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )

            Text(
                text = "Complete your details",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.minTouch))

            // errorState is tied to startValidation, so the field switches to its error appearance
            // only after a Continue press fails the length check; onChanged keeps firstName in
            // sync with what the user types.
            CustomTextField(
                errorState = startValidation.value,
                placeholder = "First Name Last Name",
                trailingIcon = "https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/remote_icons%2Fperson.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                label = "name",
                keyboardType = KeyboardType.Text,
                visualTransformation = VisualTransformation.None,
                onChanged = { firstName = it })

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

            // The flag is only ever set inside the Continue handler, so this message stays visible
            // while the user edits and disappears only on the next press that passes the check.
            if (startValidation.value){
                ErrorSuggestion(message = "Please enter valid name.")
            }

            // An empty string means no register error, so nothing is drawn and no extra spacing is
            // added until the view model publishes a non-empty message.
            if (registerError.value.isNotEmpty()) {
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = registerError.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Worked example for the check: "  Ann  " trims to "Ann", whose length is 3, so the
            // flag becomes true and register is skipped, while "Anna" has length 4 and goes
            // through to register.
            SeldaroButton(
                text = "Continue",
                onClick = {
                    // Names shorter than four characters (after trimming) are rejected
                    startValidation.value = firstName.text.trim().length < 4
                    if (!startValidation.value){
                        onClickRegister(authViewModel, number, name = firstName)
                    }
                }
            )

            // fillMaxSize with Arrangement.Bottom pushes the terms text to the bottom of the space
            // left under the button, rather than directly beneath it.
            Column(
                modifier = Modifier.fillMaxSize().padding(bottom = SeldaroDesignSystem.spacing.minTouch),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = SeldaroDesignSystem.spacing.xxxl)
                        .clickable(onClick = {

                        }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "By continuing you confirm that you agree",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "with our ",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = "Terms & Condition",
                            modifier = Modifier.clickable {

                            },
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }

    /**
     * The name is trimmed again here because the trimmed copy made during validation is not
     * stored, so leading and trailing spaces never reach register; the dial code is read from the
     * shared AuthHandler at the moment of the call.
     */
    private fun onClickRegister(
        authViewModel: AuthViewModel,
        number: String,
        name: TextFieldValue
    ) {
        authViewModel.register(number, AuthHandler.shared().dialCode, name.text.trim())
    }
}
