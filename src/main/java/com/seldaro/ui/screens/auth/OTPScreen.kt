/*
 * Renders an OTP verification screen and submits the entered code through an AuthViewModel.
 * Content keeps three pieces of Compose state: the OTP text, an in-flight flag and a resend
 * countdown. Typing into OTPInputRow's hidden field updates the text. Reaching 6 digits, either
 * automatically or from the button, goes through onClickContinue, which sets the flag and calls
 * verifyOTP. A non-empty otpError clears the flag so a code can be submitted again. The countdown
 * ticks once a second; at zero ResendRow offers a link, and sendOtp resets the countdown to 60 and
 * asks the view model for a new code.
 */
package com.seldaro.ui.screens.auth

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType

/**
 * OTPScreen — OTP verification with 6-digit input, resend countdown and auto-verification.
 *
 * Verification fires automatically once 6 digits are entered, with an in-flight
 * guard that prevents verifying again until a result arrives.
 *
 * @param mobile  Phone number; falls back to the number stored in AuthHandler when empty
 * @param email   Email address
 * @param otp     Pre-filled OTP (only the first 6 characters are used)
 */
class OTPScreen {
  /**
   * Resolves the phone and dial code, owns all screen state and passes it explicitly to
   * onClickContinue and sendOtp, which hold no state of their own.
   */
  @Composable
  fun Content(
    mobile: String = "",
    email: String = "",
    otp: String = ""
  ) {
    // This single view model instance receives the loader, the error collection and both the
    // verify and resend calls.
    val vm: AuthViewModel = rememberViewModel { AuthViewModel() }

    // Fall back to the mobile number stored in AuthHandler
    val phone    = if (mobile.isEmpty()) AuthHandler.shared().inputMobile else mobile
    // The dial code always comes from AuthHandler, unlike phone, which has a parameter. The same
    // pair is used for masking, verifying and resending.
    val dialCode = AuthHandler.shared().dialCode

    // Only the OTP text uses rememberSaveable, so it survives recreation while inFlight and
    // countdown restart at false and 60. A pre-filled "1234567" becomes "123456", which
    // immediately satisfies the auto-fire effect below.
    val otpState  = rememberSaveable { mutableStateOf(otp.take(OTP_LENGTH)) }

    // In-flight guard: prevents auto-fire from calling verify again while
    // a result is in-flight
    val inFlight  = remember { mutableStateOf(false) }

    // Resend countdown in seconds
    val countdown = remember { mutableStateOf(RESEND_COUNTDOWN_SECONDS) }

    // The effect is keyed on its own value: each decrement changes the key, which relaunches the
    // effect for another one-second wait, for example 60, 59, and so on down to 0. At 0 it does
    // nothing, so ticking stops until sendOtp sets the value back to 60.
    LaunchedEffect(countdown.value) {
      if (countdown.value > 0) { delay(1000L); countdown.value-- }
    }

    val maskedPhone = buildMaskedPhone(dialCode, phone)
    // Read on every recomposition; an empty string means no error, which both the guard-reset
    // effect and the error text below rely on.
    val error = vm.otpError.collectAsState().value

    // Reset in-flight when error arrives
    LaunchedEffect(error) { if (error.isNotEmpty()) inFlight.value = false }

    // Auto-fire when 6 digits entered
    LaunchedEffect(otpState.value) {
      // The effect reruns only when the text changes, so a complete code fires once. After an
      // error clears the guard, the user must edit the code or tap the button to verify again.
      if (otpState.value.length == OTP_LENGTH) {
        // onClickContinue repeats the length check and also checks the guard, so a rerun while a
        // request is pending makes no second call.
        onClickContinue(vm, phone, dialCode, otpState, inFlight)
      }
    }

    // Children of the Box are drawn in order, so the Column is layered above the loader.
    Box(
      modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
      SeldaroLoader(vm)

      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // Back button
        Row(
          modifier = Modifier.fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          IconButton(onClick = {
            AppNavigator.shared().goBackAuth()
          }) {
            Icon(
              imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "Back",
              tint               = MaterialTheme.colorScheme.onBackground,
              modifier           = Modifier.size(28.dp)
            )
          }
        }

        Column(
          modifier = Modifier.fillMaxSize().padding(horizontal = SeldaroDesignSystem.spacing.xxl),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))

          // Title
          Text(
            text       = "Enter OTP",
            modifier   = Modifier.fillMaxWidth(),
            color      = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign  = TextAlign.Center,
            style      = MaterialTheme.typography.headlineSmall
          )
          Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

          // "Code sent to" with the masked phone number
          Text(
            text      = "Code sent to $maskedPhone",
            modifier  = Modifier.fillMaxWidth(),
            color     = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style     = MaterialTheme.typography.bodyMedium
          )
          // Pasted or typed values are accepted only if all characters are digits and there are at
          // most 6. "12a" or a 7-digit paste is dropped entirely, leaving the previous text in
          // place.
          Spacer(Modifier.height(SeldaroDesignSystem.spacing.huge))

          // OTP input row — accepts digits only, at most 6
          OTPInputRow(otpValue = otpState.value) { v ->
            if (v.length <= OTP_LENGTH && v.all(Char::isDigit)) {
              // Any real edit clears the guard even if a request is pending. For example, deleting
              // the last digit (length 5) and retyping it (length 6) lets auto-fire verify again.
              if (v != otpState.value) inFlight.value = false
              otpState.value = v
            }
          }

          // Error message
          if (error.isNotEmpty()) {
            // Shown only while the view model reports an error; it is not cleared here when the
            // user edits the code.
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
            Text(
              text      = error,
              modifier  = Modifier.fillMaxWidth(),
              color     = MaterialTheme.colorScheme.error,
              textAlign = TextAlign.Center,
              style     = MaterialTheme.typography.bodySmall
            )
          }

          Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))

          // Verify OTP button
          // disabled until all 6 digits + not in-flight
          val isEnabled = otpState.value.length == OTP_LENGTH && !inFlight.value
          // The tap shares the auto-fire path. isEnabled mirrors the same two conditions that
          // onClickContinue checks, so the button and the guard always agree.
          SeldaroButton(
            text   = "Verify OTP",
            onClick = { onClickContinue(vm, phone, dialCode, otpState, inFlight) },
            enabled = isEnabled
          )

          Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

          // Resend row with countdown
          ResendRow(timer = countdown.value) { sendOtp(vm, phone, dialCode, countdown) }

          Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))

          // Helper note
          Text(
            text      = "Please wait a few minutes to receive your 6-digit code before trying again.",
            modifier  = Modifier.fillMaxWidth().padding(horizontal = SeldaroDesignSystem.spacing.sm),
            color     = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign  = TextAlign.Center,
            style     = MaterialTheme.typography.bodySmall
          )
        }
      }
    }
  }

  /**
   * Verifies the current OTP and sets the in-flight guard.
   */
  private fun onClickContinue(
    vm: AuthViewModel,
    mobile: String,
    dialCode: String,
    otp: MutableState<String>,
    inFlight: MutableState<Boolean>
  ) {
    // The flag is set before verifyOTP is called, so any recomposition or effect that runs during
    // the request already sees the guard. It is cleared only by a non-empty error or by an edit to
    // the code.
    if (otp.value.length == OTP_LENGTH && !inFlight.value) {
      inFlight.value = true
      vm.verifyOTP(mobile, dialCode, otp.value)
    }
  }

  // Resend: restarts the countdown and requests a new OTP
  private fun sendOtp(
    vm: AuthViewModel,
    mobile: String,
    dialCode: String,
    countdown: MutableState<Int>
  ) {
    // Setting 60 changes the countdown effect's key from 0 and restarts ticking, which also hides
    // the resend link. The entered code and the guard are left untouched.
    countdown.value = RESEND_COUNTDOWN_SECONDS
    vm.sendOTP(mobile, dialCode)
  }
}

/**
 * Drives the input filter, the number of boxes, the auto-fire check, the button's enabled state
 * and the pre-fill truncation.
 */
private const val OTP_LENGTH = 6
/**
 * Starting value of the countdown, both on first composition and after every resend.
 */
private const val RESEND_COUNTDOWN_SECONDS = 60

// ---------------------------------------------------------------------------
// OTP Input Row — hidden BasicTextField drives 6 spaced boxes
// ---------------------------------------------------------------------------

@Composable
fun OTPInputRow(
    otpValue: String,
    onOtpChange: (String) -> Unit
) {
    // This one requester is shared by the initial focus request and by taps on the boxes, and it
    // is attached to the hidden field.
    val focusRequester = remember { FocusRequester() }

    // The constant key runs this once per entry into composition, so the keyboard is requested
    // when the row first appears.
    LaunchedEffect(true) {
        focusRequester.requestFocus()
    }

    // Centres the hidden field under the digit boxes; the boxes only display otpValue, and all
    // editing happens in the field.
    Box(contentAlignment = Alignment.Center) {
        // Hidden input that captures keyboard events
        BasicTextField(
            value = otpValue,
            onValueChange = onOtpChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.none)
                .focusRequester(focusRequester)
        )

        // Visible digit boxes
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { focusRequester.requestFocus() },
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Box i shows the character at i or nothing. The focused box is the next empty slot:
            // with "123", box 3 is highlighted. With all 6 digits no index equals the length, so
            // no box is highlighted.
            repeat(OTP_LENGTH) { index ->
                val char = otpValue.getOrNull(index)
                val digit = char?.toString() ?: ""
                val isFocused = index == otpValue.length
                OTPDigitBox(digit = digit, isFocused = isFocused, modifier = Modifier.weight(1f))
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Single OTP box
// ---------------------------------------------------------------------------

@Composable
private fun OTPDigitBox(digit: String, isFocused: Boolean, modifier: Modifier = Modifier) {
    // Filled and focused boxes both get the primary colour, but the border width depends only on
    // isFocused. A filled, unfocused box is therefore marked by its background tint.
    val borderColor = when {
        digit.isNotEmpty() -> MaterialTheme.colorScheme.primary
        isFocused -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }
    // A translucent primary container tint marks filled boxes; empty ones use the lowest surface
    // container colour.
    val bgColor = when {
        digit.isNotEmpty() -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
        else -> MaterialTheme.colorScheme.surfaceContainerLowest
    }
    // The caller's modifier comes first, so the weight from OTPInputRow applies before this fixed
    // size and shape.
    Box(
        modifier = modifier
            .size(width = SeldaroDesignSystem.spacing.minTouch, height = SeldaroDesignSystem.spacing.touchPlus)
            .background(bgColor, shape = SeldaroDesignSystem.shapes.medium)
            .border(
                width = if (isFocused) SeldaroDesignSystem.spacing.xxs else SeldaroDesignSystem.spacing.none,
                color = borderColor,
                shape = SeldaroDesignSystem.shapes.medium
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = digit,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

// ---------------------------------------------------------------------------
// Resend row
// ---------------------------------------------------------------------------

@Composable
fun ResendRow(timer: Int, onResend: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With timer 42 the row reads "Resend in 42s". At 0 it reads "Didn't receive OTP? Resend
        // OTP", and only that link is clickable, so a resend cannot start during the countdown.
        Text(
            text = if (timer > 0) "Resend in " else "Didn't receive OTP? ",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (timer > 0) {
            Text(
                text = "${timer}s",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            Text(
                text = "Resend OTP",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { onResend() }
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Helper: build masked phone display, keeping the last 4 digits visible
// ---------------------------------------------------------------------------

fun buildMaskedPhone(dialCode: String, mobile: String): String {
    // An empty number produces no masked text at all, not even the dial code.
    if (mobile.isEmpty()) return ""
    // Adds a leading plus only when it is missing, so "91" and "+91" both become "+91".
    val code = if (dialCode.startsWith("+")) dialCode else "+$dialCode"
    return if (mobile.length > 4) {
        // Every character except the last four is replaced. For example, dial code "91" and mobile
        // "9876543210" give "+91 XXXXXX3210", while a number of four or fewer characters is shown
        // unmasked.
        val masked = "X".repeat(mobile.length - 4) + mobile.takeLast(4)
        "$code $masked"
    } else {
        "$code $mobile"
    }
}
