package com.seldaro.ui.theme

/**
 * Platform-agnostic tactile-feedback abstraction. Common code calls
 * [rememberSeldaroHaptics] and `.perform(SeldaroHapticEvent.Light)`; platform code wires in a
 * concrete implementation via [LocalSeldaroHaptics].
 *
 * The default implementation ([NoOpSeldaroHaptics]) does nothing so previews and tests don't
 * crash.
 */
public fun interface SeldaroHaptics {
    /** Fire the given [SeldaroHapticEvent]. Implementations may ignore events they don't map to. */
    public fun perform(event: SeldaroHapticEvent)
}
