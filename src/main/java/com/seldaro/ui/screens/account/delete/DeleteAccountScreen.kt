/*
 * Runs a four-phase account deletion flow: mobile entry, OTP entry, confirmation and done. A user
 * who is already logged in starts at confirmation. Three suspend steps each call the network and
 * fold the reply into a DeletionStepOutcome that holds a next phase, an OTP id or an error.
 * Content keeps the flow state and routes every step through runStep, which blocks overlapping
 * calls and copies the outcome back into that state. PhaseContent then picks the composable for
 * the current phase. The OTP id from the send step must be kept for the verify step, and a
 * successful verify stores a session before the confirmation phase appears.
 */
package com.seldaro.ui.screens.account.delete

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.core.country.CountryCode
import com.seldaro.ui.component.ErrorSuggestion
import com.seldaro.ui.component.country.DialCodeHelper
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent
import kotlinx.coroutines.launch

/**
 * Sends an OTP to [mobile] (with [dialCode]). On success returns `Phase.OTP` carrying the
 * `otpId` the verify step needs; otherwise an `error`.
 */
internal suspend fun sendDeletionOtp(
    mobile: String,
    dialCode: String,
): DeletionStepOutcome {
    // getOrNull turns a failed call into null, so a network failure falls into the else branch and
    // shows the fallback message.
    val response = OtpNetwork.shared()
        .sendOtpAsync(SendOtpRequest(mobile = mobile, dialCode = dialCode, appId = SeldaroClientConfig.appId))
        .getOrNull()
    // A blank server message counts as missing, so the built-in fallback text is used instead of
    // an empty error.
    val errMessage = response?.message?.takeIf { it.isNotBlank() }
    // Only the exact status "SUCCESS" moves the flow forward; any other status or a null response
    // is an error.
    return if (response?.status == "SUCCESS") {
        // A missing otpId becomes "", which verifyDeletionOtp then rejects locally as an expired
        // session without calling the server.
        DeletionStepOutcome(nextPhase = Phase.OTP, otpId = response.payload?.otpId ?: "")
    } else {
        DeletionStepOutcome(error = errMessage ?: "Failed to send OTP. Please try again.")
    }
}

/**
 * Verifies the [otp] for [otpId] + [mobile]. On success persists the session via
 * `AuthHandler.shared().storeSession(...)` and returns `Phase.CONFIRM`; otherwise an `error`.
 */
internal suspend fun verifyDeletionOtp(
    otpId: String,
    otp: String,
    mobile: String,
    dialCode: String,
): DeletionStepOutcome {
    // An empty id means no OTP was sent in this flow, so the server is not asked to verify.
    if (otpId.isEmpty()) {
        return DeletionStepOutcome(error = "Session expired — request a new OTP.")
    }
    val response = OtpNetwork.shared()
        .verifyOtpAsync(VerifyOtpRequest(otpId = otpId, otp = otp, mobile = mobile, dialCode = dialCode))
        .getOrNull()
    val seldaroUser = response?.payload
    val errMessage = response?.message?.takeIf { it.isNotBlank() }
    // All three checks must pass. For example, verified = true with an empty token, or with no
    // user payload, still returns the error outcome.
    return if (response?.verified == true && response.token?.isNotEmpty() == true && seldaroUser != null) {
        // The session is stored before the outcome moves the flow to CONFIRM, the same phase a
        // logged-in user starts at. A missing refresh token or expiry is stored as "".
        AuthHandler.shared().storeSession(
            user = seldaroUser,
            accessToken = response.token ?: "",
            refreshToken = response.refreshToken ?: "",
            expiresAt = response.expiresAt ?: "",
        )
        // No otpId is set here, so runStep keeps the id it already holds.
        DeletionStepOutcome(nextPhase = Phase.CONFIRM)
    } else {
        DeletionStepOutcome(error = errMessage ?: "OTP verification failed. Please try again.")
    }
}

/**
 * Files the deletion request with the given [reason]. On success advances to `Phase.DONE`;
 * otherwise an `error`.
 */
internal suspend fun fileDeletionRequest(reason: String): DeletionStepOutcome {
    // The step is only the reason text; no mobile number or OTP is passed at this point.
    val result = AccountDeletionNetwork.shared().createAsync(reason = reason)
    val response = result.getOrNull()
    // An exception message takes precedence over the response message. A failed Result has no
    // response, so only the exception text or the fallback can appear.
    val errMessage = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
        ?: response?.message?.takeIf { it.isNotBlank() }
    return if (response?.status == "SUCCESS") {
        DeletionStepOutcome(nextPhase = Phase.DONE)
    } else {
        DeletionStepOutcome(error = errMessage ?: "Could not file the deletion request. Please try again.")
    }
}

/**
 * Account deletion flow. Logged-in users go straight to the confirmation
 * step; otherwise ownership is verified by mobile number and OTP first.
 */
class DeleteAccountScreen {

    /**
     * Holds all flow state at this level and passes values and callbacks down, so the phase
     * composables keep no state of their own.
     */
    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        // The phase is saved as the enum name string and turned back with Phase.valueOf below, so
        // only Phase names may be stored here. The login check only sets the first value; after
        // recreation the saved phase wins.
        var phase by rememberSaveable { mutableStateOf(if (AuthHandler.shared().isLoggedIn()) "CONFIRM" else "MOBILE") }
        // TextFieldValue needs its Saver to go through rememberSaveable.
        var mobile by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
        var countryCode by rememberSaveable { mutableStateOf(DialCodeHelper().getSelectedCountryCode()) }
        // Saved across recreation, like the mobile text. It is recomputed only when the
        // field changes.
        var mobileValid by rememberSaveable { mutableStateOf(false) }
        // Passed as a MutableState so MobilePhase reads it through .value. It uses remember, not
        // rememberSaveable, so it starts false again after recreation.
        val mobileError = remember { mutableStateOf(false) }
        var otp by rememberSaveable { mutableStateOf("") }
        // Filled only by the send step's outcome and read by verifyOtp; saving it keeps
        // verification possible after recreation.
        var otpId by rememberSaveable { mutableStateOf("") }
        var reason by rememberSaveable { mutableStateOf("") }
        // Loading and error text are not saved; after recreation the spinner and any error message
        // start cleared.
        var isLoading by remember { mutableStateOf(false) }
        var errorText by remember { mutableStateOf<String?>(null) }

        /**
         * Runs one deletion step: ignores the call while another step is in
         * flight, shows progress, then applies the outcome's next phase,
         * OTP id and error text.
         */
        fun runStep(step: suspend () -> DeletionStepOutcome) {
            // Ignores taps while a step is running, so a double tap cannot send two OTPs or file
            // two requests.
            if (isLoading) return
            isLoading = true
            // Clears the previous error as soon as a new step starts.
            errorText = null
            // The coroutine belongs to the composition's scope; if the screen leaves composition,
            // the step is cancelled and none of the state below is updated.
            scope.launch {
                val outcome = step()
                isLoading = false
                // A null nextPhase keeps the current phase; for example, a failed send leaves the
                // flow on MOBILE and only sets errorText.
                phase = outcome.nextPhase?.name ?: phase
                // Only the send step returns an otpId, so the other steps leave the stored id
                // unchanged.
                otpId = outcome.otpId ?: otpId
                // On success error is null, which clears any message shown before.
                errorText = outcome.error
            }
        }

        // Sends the trimmed number together with the selected country's phone code.
        fun sendOtp() = runStep {
            sendDeletionOtp(
                mobile = mobile.text.trim(),
                dialCode = countryCode.countryPhoneCode,
            )
        }

        // Uses the same trimmed mobile number and dial code as the send step, with the otpId saved
        // from it.
        fun verifyOtp() = runStep {
            verifyDeletionOtp(
                otpId = otpId,
                otp = otp.trim(),
                mobile = mobile.text.trim(),
                dialCode = countryCode.countryPhoneCode,
            )
        }

        // The reason is trimmed and may be empty, since the field is optional.
        fun requestDeletion() = runStep { fileDeletionRequest(reason.trim()) }

        Column(
            modifier = Modifier.fillMaxSize()
                .padding(SeldaroDesignSystem.spacing.none),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Back navigation is available in every phase, including DONE, where no other button
            // is shown.
            SeldaroTopBar(
                title = "Delete Account",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            Column(
                modifier = Modifier.fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xl))

                // The spinner shows above the phase content, which stays composed, so its button
                // can still be tapped; runStep ignores those taps.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                        strokeWidth = SeldaroDesignSystem.spacing.xxs,
                    )
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                }

                // Mobile validity is the trimmed length in 9..11 inclusive: "  987654321 " (9
                // characters after trimming) passes, and 12 digits fail. The error flag is only
                // updated on submit. OTP input keeps digits only and at most six of them, so
                // "12a34567" becomes "123456".
                PhaseContent(
                    phase = Phase.valueOf(phase),
                    mobileErrorState = mobileError,
                    errorText = errorText,
                    otp = otp,
                    reason = reason,
                    onMobileChanged = { m ->
                        mobile = m
                        mobileValid = m.text.trim().length in 9..11
                    },
                    onDialCodeChange = { countryCode = it },
                    onMobileSubmit = {
                        mobileError.value = !mobileValid
                        if (mobileValid) sendOtp()
                    },
                    onOtpChanged = { value -> otp = value.filter { it.isDigit() }.take(6) },
                    onOtpSubmit = { verifyOtp() },
                    onReasonChanged = { reason = it },
                    onConfirmSubmit = { requestDeletion() },
                )
            }
        }
    }

    /**
     * Maps each Phase to its composable; the when covers all four values.
     */
    @androidx.compose.runtime.Composable
    private fun PhaseContent(
        phase: Phase,
        mobileErrorState: MutableState<Boolean>,
        errorText: String?,
        otp: String,
        reason: String,
        onMobileChanged: (TextFieldValue) -> Unit,
        onDialCodeChange: (CountryCode) -> Unit,
        onMobileSubmit: () -> Unit,
        onOtpChanged: (String) -> Unit,
        onOtpSubmit: () -> Unit,
        onReasonChanged: (String) -> Unit,
        onConfirmSubmit: () -> Unit,
    ) {
        when (phase) {
            Phase.MOBILE -> MobilePhase(
                mobileErrorState = mobileErrorState,
                errorText = errorText,
                onChanged = onMobileChanged,
                onDialCodeChange = onDialCodeChange,
                onSubmit = onMobileSubmit,
            )

            Phase.OTP -> OtpPhase(
                otp = otp,
                errorText = errorText,
                onOtpChanged = onOtpChanged,
                onSubmit = onOtpSubmit,
            )

            Phase.CONFIRM -> ConfirmPhase(
                reason = reason,
                errorText = errorText,
                onReasonChanged = onReasonChanged,
                onSubmit = onConfirmSubmit,
            )

            Phase.DONE -> DonePhase()
        }
    }

    /**
     * Two separate error lines can show at once: the local format check from the shared state and
     * the server or network message from errorText.
     */
    @Composable
    private fun MobilePhase(
        mobileErrorState: MutableState<Boolean>,
        errorText: String?,
        onChanged: (TextFieldValue) -> Unit,
        onDialCodeChange: (CountryCode) -> Unit,
        onSubmit: () -> Unit,
    ) {
        HeaderText("Delete Account", "Please verify that you own the account you are trying to delete")
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.minTouch))
        MobileTextField(
            placeholder = "9000000000",
            trailingIcon = "https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/remote_icons%2Fphone.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
            label = AppLocalization().localization().accountAuthentication.mobile,
            visualTransformation = VisualTransformation.None,
            errorState = mobileErrorState,
            onChanged = onChanged,
            onDialCodeChange = onDialCodeChange,
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
        if (mobileErrorState.value) ErrorSuggestion("Please enter valid mobile number")
        if (errorText != null) ErrorSuggestion(errorText)
        PremiumCTA(
            text = "Send OTP",
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            haptic = SeldaroHapticEvent.Warning,
        )
    }

    /**
     * The field shows the value exactly as the caller gave it; the digit filter and six-digit
     * limit come from onOtpChanged.
     */
    @Composable
    private fun OtpPhase(
        otp: String,
        errorText: String?,
        onOtpChanged: (String) -> Unit,
        onSubmit: () -> Unit,
    ) {
        HeaderText("Enter OTP", "Enter the code we sent to your mobile number")
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
        OutlinedTextField(
            value = otp,
            onValueChange = onOtpChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("OTP code") },
            singleLine = true,
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
        if (errorText != null) ErrorSuggestion(errorText)
        PremiumCTA(
            text = "Verify",
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            haptic = SeldaroHapticEvent.Warning,
        )
    }

    /**
     * The reason field is multi-line, and submitting with it empty is allowed.
     */
    @Composable
    private fun ConfirmPhase(
        reason: String,
        errorText: String?,
        onReasonChanged: (String) -> Unit,
        onSubmit: () -> Unit,
    ) {
        HeaderText(
            "Delete Account",
            "This files a permanent deletion request for your account and personal data. " +
                "Pending requests are processed after the legal retention window; you can " +
                "cancel from support before then."
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
        OutlinedTextField(
            value = reason,
            onValueChange = onReasonChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reason (optional)") },
            singleLine = false,
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
        if (errorText != null) ErrorSuggestion(errorText)
        PremiumCTA(
            text = "Request account deletion",
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            haptic = SeldaroHapticEvent.Warning,
        )
    }

    /**
     * Shows only text; the top bar's back action is the only way out.
     */
    @Composable
    private fun DonePhase() {
        HeaderText(
            "Deletion requested",
            "Your account deletion request has been filed. Processing starts after the " +
                "retention window required by law; you will be signed out once it completes. " +
                "Contact support to cancel a pending request."
        )
    }

    /**
     * Centers the title and subtitle with wide horizontal padding; only the subtitle gets top
     * spacing and the muted variant color.
     */
    @androidx.compose.runtime.Composable
    private fun HeaderText(title: String, subtitle: String) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.xxxl),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(
                start = SeldaroDesignSystem.spacing.xxxl,
                top = SeldaroDesignSystem.spacing.md,
                end = SeldaroDesignSystem.spacing.xxxl
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
