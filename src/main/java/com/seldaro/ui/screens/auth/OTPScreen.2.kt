package com.seldaro.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem

private const val OTP_LENGTH = 6
private const val RESEND_COUNTDOWN_SECONDS = 60

// ---------------------------------------------------------------------------
// OTP Input Row — hidden BasicTextField drives 6 spaced boxes
// ---------------------------------------------------------------------------

@Composable
fun OTPInputRow(
    otpValue: String,
    onOtpChange: (String) -> Unit
) {
    val focusRequester = remember { FocusRequester() }

    // The key stays constant, so focus is requested once when the row enters composition, which
    // opens the number keyboard.
    LaunchedEffect(true) {
        focusRequester.requestFocus()
    }

    // The text field has zero size but can still take focus. It receives the keystrokes, and the
    // boxes below only mirror otpValue.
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
            // Only the first OTP_LENGTH characters are drawn. The row does not cap input length,
            // so any limit must be applied by onOtpChange.
            repeat(OTP_LENGTH) { index ->
                val char = otpValue.getOrNull(index)
                // Slots past the entered text get an empty string, so the box renders blank.
                val digit = char?.toString() ?: ""
                // The highlighted box is the next empty slot. Once all OTP_LENGTH digits are
                // entered, no box is highlighted.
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
    // Border width is zero unless the box is focused, so this color only shows on the focused box.
    // Filled boxes are marked by the tinted background instead.
    val borderColor = when {
        digit.isNotEmpty() -> MaterialTheme.colorScheme.primary
        isFocused -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }
    val bgColor = when {
        digit.isNotEmpty() -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
        else -> MaterialTheme.colorScheme.surfaceContainerLowest
    }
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
        Text(
            text = if (timer > 0) "Resend in " else "Didn't receive OTP? ",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Any timer of zero or below counts as expired and shows the tappable resend link.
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
    // An empty mobile yields an empty string, without the dial code.
    if (mobile.isEmpty()) return ""
    // A dial code without a leading plus gets one, so "91" becomes "+91".
    val code = if (dialCode.startsWith("+")) dialCode else "+$dialCode"
    // Only numbers longer than four characters are masked. "+91" with "9876543210" gives "+91
    // XXXXXX3210". Four or fewer characters are shown in full.
    return if (mobile.length > 4) {
        val masked = "X".repeat(mobile.length - 4) + mobile.takeLast(4)
        "$code $masked"
    } else {
        "$code $mobile"
    }
}
