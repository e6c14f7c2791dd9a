/*
 * Shows a screen that asks for a six-digit PIN for the mobile number and dial code held by the
 * shared AuthHandler. Each edit in the field is stored in local state, and Continue passes that
 * text to AuthViewModel.verifyPassword only when it is exactly six characters long. The loader,
 * the error text from the model's passwordError flow, and both click handlers all use one
 * AuthViewModel, so results of verifyPassword and sendOTP reach the screen through it. The link at
 * the bottom asks the same model to send an OTP to the same number instead.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.CustomTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class VerifyMPinScreen {

    @Composable
    fun Content() {

        // This one model is passed to SeldaroLoader and to both click handlers, so the loader and
        // the error text below reflect calls made from either button.
        val model = rememberViewModel { AuthViewModel() }

        // The PIN lives only in this remembered state, which lasts across recompositions, and it
        // is read only when Continue is pressed.
        val pin = remember { mutableStateOf(TextFieldValue("")) }
        val showPin = remember { mutableStateOf(false) }

        // Each new passwordError value triggers a recomposition, and an empty string hides the
        // error text shown under the button.
        val errorMessage = model.passwordError.collectAsState()

        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            SeldaroTopBar(
                title = AppLocalization().localization().accountAuthentication.verifyPin,
                onBack = { AppNavigator.shared().goBackAuth() }
            )

            SeldaroLoader(model)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.xxxl),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Every edit replaces pin.value. The phone keyboard and the password mask change
                // only how input is entered and shown, not the length check done on Continue.
                CustomTextField(
                    "",
                    "******",
                    "https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/remote_icons%2Flock.png?alt=media&token=YOUR_TOKEN_HERE",
                    AppLocalization().localization().accountAuthentication.sixDigitPin,
                    keyboardType = KeyboardType.Phone,
                    visualTransformation = PasswordVisualTransformation(),
                    onChanged = {
                        pin.value = it
                    }
                )

                // The fraction applies to the height still free in this Column when the spacer is
                // measured. For example, with 700 px left after the field, it takes 210 px.
                Spacer(modifier = Modifier.fillMaxHeight(0.3f))

                SeldaroButton(
                    text = AppLocalization().localization().accountAuthentication.continueButton,
                    onClick = {
                        onClickContinue(model, pin)
                    }
                )

                // The Text is composed only while the message is non-empty, so no blank space is
                // reserved when there is no error.
                if (errorMessage.value.isNotEmpty()) {
                    Text(
                        text = errorMessage.value,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm),
                        color = MaterialTheme.colorScheme.error
                    )
                }

                Spacer(modifier = Modifier.fillMaxHeight(0.3f))

                // fillMaxSize with Arrangement.Bottom pushes the OTP row to the bottom of whatever
                // height the spacers and field leave over.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = SeldaroDesignSystem.spacing.minTouch),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SeldaroDesignSystem.spacing.xxxl),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = AppLocalization().localization().accountAuthentication.dontRememberPin,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        Text(
                            text = AppLocalization().localization().accountAuthentication.loginWithOtp,
                            modifier = Modifier
                                .clickable { onClickSendOtp(model) },
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }

    /**
     * The mobile number and dial code are read from AuthHandler at click time and passed through
     * without being checked here.
     */
    private fun onClickSendOtp(model: AuthViewModel) {
        model.sendOTP(
            AuthHandler.shared().inputMobile,
            AuthHandler.shared().dialCode
        )
    }

    /**
     * Any length other than six does nothing and sets no error. For example, "12345" is ignored,
     * while "123456" calls verifyPassword. The characters are not checked to be digits, so
     * "12#456" is also sent.
     */
    private fun onClickContinue(model: AuthViewModel, pin: MutableState<TextFieldValue>) {
        if(pin.value.text.length == 6) {
            model.verifyPassword(
                AuthHandler.shared().inputMobile,
                AuthHandler.shared().dialCode,
                pin.value.text
            )
        }
    }
}
