/*
 * Provides SeldaroMotion statically, so unprovided reads get the default durations.
 */
@file:JvmName("SeldaroMotionKt")

package com.seldaro.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSeldaroMotion = staticCompositionLocalOf { SeldaroMotion() }
