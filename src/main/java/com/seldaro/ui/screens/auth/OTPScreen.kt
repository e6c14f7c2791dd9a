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
  @Composable
  fun Content(
    mobile: String = "",
    email: String = "",
    otp: String = ""
  ) {
    // Created once by rememberViewModel and shared by verify, resend and the error flow.
    val vm: AuthViewModel = rememberViewModel { AuthViewModel() }

    // Fall back to the mobile number stored in AuthHandler
    val phone    = if (mobile.isEmpty()) AuthHandler.shared().inputMobile else mobile
    // The dial code always comes from AuthHandler, even when a mobile number is passed in.
    val dialCode = AuthHandler.shared().dialCode

    // Saved across recreation, unlike inFlight and countdown. After recreation the entered digits
    // survive, the guard is false and the countdown restarts at 60. A longer prefill is cut to its
    // first 6 characters.
    val otpState  = rememberSaveable { mutableStateOf(otp.take(6)) }

    // In-flight guard: prevents auto-fire from calling verify again while
    // a result is in-flight
    val inFlight  = remember { mutableStateOf(false) }

    // Resend countdown in seconds
    val countdown = remember { mutableStateOf(60) }

    // Keyed on the countdown value, so each decrement restarts this effect. That gives one tick
    // per second until it reaches 0. Setting the value back to 60 during a tick cancels the
    // pending delay and starts again from 60.
    LaunchedEffect(countdown.value) {
      if (countdown.value > 0) { delay(1000L); countdown.value-- }
    }

    val maskedPhone = buildMaskedPhone(dialCode, phone)
    val error = vm.otpError.collectAsState().value

    // Reset in-flight when error arrives
    LaunchedEffect(error) { if (error.isNotEmpty()) inFlight.value = false }

    // Auto-fire when 6 digits entered
    LaunchedEffect(otpState.value) {
      // Keyed on the whole value, so the same 6-digit code never re-fires on its own. After an
      // error the user must tap the button or change a digit to retry.
      if (otpState.value.length == 6) {
        onClickContinue(vm, phone, dialCode, otpState, inFlight)
      }
    }

    Box(
      modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
      // Drawn before the Column, so the screen content is layered above the loader.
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
          Spacer(Modifier.height(SeldaroDesignSystem.spacing.huge))

          // OTP input row — accepts digits only, at most 6
          OTPInputRow(value = otpState.value) { v ->
            if (v.length <= 6 && v.all(Char::isDigit)) {
              // A changed code clears the guard so the new value can be verified, even while an
              // earlier result is still pending.
              if (v != otpState.value) inFlight.value = false
              otpState.value = v
            }
          }

          // Error message
          if (error.isNotEmpty()) {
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
          val isEnabled = otpState.value.length == 6 && !inFlight.value
          // Enabled only with 6 digits and no verify in flight, which matches the guard in
          // onClickContinue.
          SeldaroButton(
            title   = "Verify OTP",
            onClick = { onClickContinue(vm, phone, dialCode, otpState, inFlight) },
            enabled = isEnabled
          )

          Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

          // Resend row with countdown
          ResendRow(countdown = countdown.value) { sendOtp(vm, phone, dialCode, countdown) }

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
    // Both auto-fire and the button call this, so the check-and-set keeps a click and the
    // auto-fire from sending the same code twice. The flag is cleared only by a non-empty error or
    // by editing the digits.
    if (otp.value.length == 6 && !inFlight.value) {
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
    // The countdown is reset before the request, so it restarts even if sending fails.
    countdown.value = 60
    vm.sendOTP(mobile, dialCode)
  }
}
