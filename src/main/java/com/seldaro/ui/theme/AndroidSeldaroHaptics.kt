/*
 * Maps each SeldaroHapticEvent to a HapticFeedbackConstants value and plays it on a view fetched
 * from viewProvider on every call. On Android R and newer, Selection, Medium, Heavy, Success and
 * Error use newer constants, with older fallbacks below R. Light and Warning use one constant on
 * all versions.
 */
package com.seldaro.ui.theme

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Android haptics via the provided view's [View.performHapticFeedback]. */
class AndroidSeldaroHaptics(
    private val viewProvider: () -> View?,
) : SeldaroHaptics {
    override fun perform(event: SeldaroHapticEvent) {
        // If the provider returns no view, the call ends without any feedback.
        val view = viewProvider() ?: return
        val constant =
            when (event) {
                SeldaroHapticEvent.Selection -> {
                    // CONFIRM exists only from API 30 (R), so older devices get CLOCK_TICK
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.CLOCK_TICK
                    }
                }
                SeldaroHapticEvent.Light -> HapticFeedbackConstants.KEYBOARD_TAP
                SeldaroHapticEvent.Medium -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.GESTURE_START
                    } else {
                        HapticFeedbackConstants.VIRTUAL_KEY
                    }
                }
                SeldaroHapticEvent.Heavy -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.GESTURE_END
                    } else {
                        HapticFeedbackConstants.LONG_PRESS
                    }
                }
                // Shares CONFIRM with Selection on R and newer, so the two feel alike there; below
                // R they differ.
                SeldaroHapticEvent.Success -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.VIRTUAL_KEY
                    }
                }
                SeldaroHapticEvent.Warning -> HapticFeedbackConstants.LONG_PRESS
                SeldaroHapticEvent.Error -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.REJECT
                    } else {
                        HapticFeedbackConstants.LONG_PRESS
                    }
                }
            }
        // The Boolean result of performHapticFeedback is ignored, so a refused or disabled haptic
        // goes unreported.
        view.performHapticFeedback(constant)
    }
}
