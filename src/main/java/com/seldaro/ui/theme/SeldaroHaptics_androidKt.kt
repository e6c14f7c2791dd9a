@file:JvmName("SeldaroHaptics_androidKt")

package com.seldaro.ui.theme

import android.view.View

/** Supplies the [View] used to perform haptic feedback; returns null until an app installs one. */
@Volatile
public var androidHapticViewProvider: () -> View? = { null }

/**
 * Captures the provider set at call time; later reassignment won't reach this instance.
 */
public fun platformSeldaroHaptics(): SeldaroHaptics = AndroidSeldaroHaptics(androidHapticViewProvider)
