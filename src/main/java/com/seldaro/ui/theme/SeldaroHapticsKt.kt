@file:JvmName("SeldaroHapticsKt")

package com.seldaro.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal carrying the active [SeldaroHaptics] implementation.
 *
 * defaults to the no-op implementation so the system is safe to read inside previews
 * and tests without needing to install a provider.
 */
public val LocalSeldaroHaptics: ProvidableCompositionLocal<SeldaroHaptics> =
    staticCompositionLocalOf { NoOpSeldaroHaptics }

/**
 * Fetches the active [SeldaroHaptics] from the composition tree. Components should
 * call this once at the top of a `@Composable` and reuse the resulting reference.
 */
@Composable
public fun rememberSeldaroHaptics(): SeldaroHaptics = LocalSeldaroHaptics.current
