/*
 * Renders a phone-number sign-in screen in Jetpack Compose and passes the entered number and dial
 * code to AuthViewModel for an account check. Content gets the view model through
 * rememberViewModel, collects its mobile and loginError flows as state, and calls
 * showAuthContainer when it first enters composition. Each edit goes to setmobile and to a local
 * length check. Pressing Continue either flags the field as invalid or calls checkAccount with the
 * trimmed number and the selected country's phone code. Continue is enabled while the terms toggle
 * is on; the toggle starts on and flips each time the terms row is tapped.
 */
package com.seldaro.ui.screens.auth

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.runtime.collectAsState
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.ui.component.ErrorSuggestion
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.country.DialCodeHelper
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Keeps no fields; all screen state lives in the composable's remembered values and in the view
 * model.
 */
class LoginScreen {

    @Composable
    fun Content() {

        // The view model's mobile flow is the source of the field text, so edits go through
        // setmobile instead of being held in local state.
        val appViewModel = rememberViewModel { AuthViewModel() }
        val phoneNumber by appViewModel.mobile.collectAsState()
        // Starts from DialCodeHelper's selection and is replaced by onDialCodeChange. Its
        // countryPhoneCode is read when Continue is pressed, and rememberSaveable keeps it when
        // the activity is recreated.
        val selectedCountryCode = rememberSaveable { mutableStateOf(DialCodeHelper().getSelectedCountryCode()) }
        // The key is a constant, so this effect runs when Content enters composition and does not
        // run again on recomposition.
        LaunchedEffect(true) {
            appViewModel.showAuthContainer()
        }
        // Starts true, so Continue is enabled until the user taps the terms row.
        val termsAccepted = rememberSaveable { mutableStateOf(true) }
        // Recomputed on every edit and read by Continue's click handler to choose between showing
        // the error and calling checkAccount.
        var isValidPhone by remember { mutableStateOf(false) }
        // The same MutableState object is passed to MobileTextField as errorState, so the field's
        // error styling and the message below it switch together.
        val showPhoneError = remember { mutableStateOf(false) }
        val loginError by appViewModel.loginError.collectAsState()
        val scrollState = rememberScrollState()

        // Falls back to "Sample App" when the configured name is empty. This keeps the avatar
        // letter from being blank.
        val appName = com.seldaro.core.app.AppConfig.shared().appName.ifEmpty { "Sample App" }
        val l = AppLocalization().localization().accountAuthentication

        Box(
            modifier = Modifier
                .fillMaxSize()
                 .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {

            // Placed first in the Box, so the Column that follows is drawn on top of it.
            SeldaroLoader(appViewModel)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = SeldaroDesignSystem.spacing.xxl),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.touchPlus))
                Box(
                    modifier = Modifier
                        .size(SeldaroDesignSystem.spacing.avatar)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the app name's first character in upper case; for example, "Sample
                    // App" shows "S".
                    Text(
                        text = appName.take(1).uppercase(),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sectionGap))

                // The two strings are joined with no separator, so any space between them has to
                // come from welcomeTo.
                Text(
                    text = (l.welcomeTo + appName),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                Text(
                    text = l.signInScreenText,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )


                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.huge))


                // onChanged trims the text, stores it in the view model and counts characters, not
                // digits. A trimmed length from 9 to 11 inclusive is valid: "9000000000" has 10
                // and passes, while "90000" has 5 and fails.
                MobileTextField(
                    mobile = phoneNumber.orEmpty(),
                    placeholder = "9000000000",
                    trailingIcon ="https://assets.example/remote_icons/phone.png",
                    label = l.mobile,
                    visualTransformation = VisualTransformation.None,
                    errorState = showPhoneError,
                    onChanged = { phoneNumberTextField ->
                        appViewModel.setmobile(phoneNumberTextField.text.trim())
                        isValidPhone = phoneNumberTextField.text.trim().length in 9..11
                    },
                    onDialCodeChange = { selectedCountryCode.value = it }

                )
                // Set only when Continue is pressed. Editing the field does not clear it, so the
                // message stays until the next press with a valid length.
                if (showPhoneError.value) {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    ErrorSuggestion("Please enter a valid mobile number")
                }
                // Shown whenever the view model's loginError is neither null nor empty.
                if (!loginError.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                    Text(
                        text = loginError.orEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )


                }
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))
                // The click handler first sets the error flag to the opposite of isValidPhone. It
                // then calls checkAccount only when the number is valid, so an invalid press shows
                // the message and sends no request.
                SeldaroButton(
                    text = l.continueButton,
                    onClick = {
                        showPhoneError.value = !isValidPhone
                        if (isValidPhone) {
                            // The phone number is trimmed again here, and the dial code comes from
                            // the saved country selection. The callback only logs the result; this
                            // screen does not navigate on it.
                            appViewModel.checkAccount(
                                phoneNumber.orEmpty().trim(),
                                selectedCountryCode.value.countryPhoneCode
                            ) { register ->
                                SeldaroLogger.d("LoginScreen","Check account result: $register")
                            }
                        }
                    },
                    enabled = termsAccepted.value

                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))

// Terms & Privacy Policy text
                val termsText = buildAnnotatedString {
                    // Four spans are appended in order, and only their styling differs: the two
                    // policy names use the primary colour and medium weight. No link annotations
                    // are added, so tapping anywhere on the text toggles acceptance through the
                    // Row.
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                        append("By continuing you agree to our ")
                    }
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        append("Terms of Service")
                    }
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                        append(" and ")
                    }
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        append("Privacy Policy")
                    }

                }
                // clickable is applied before padding, so the padded area also responds to taps.
                // Each tap flips termsAccepted, and turning it off disables Continue.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { termsAccepted.value = !termsAccepted.value }
                        .padding(horizontal = SeldaroDesignSystem.spacing.xs, vertical = SeldaroDesignSystem.spacing.sm),

                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = termsText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // The trailing spacer leaves room below the terms text at the end of the scroll.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }


    }
}
