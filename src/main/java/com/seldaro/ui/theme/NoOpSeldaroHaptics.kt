/*
 * Haptics implementation that ignores every event and produces no feedback.
 */
package com.seldaro.ui.theme

internal object NoOpSeldaroHaptics : SeldaroHaptics {
    override fun perform(event: SeldaroHapticEvent) = Unit
}
