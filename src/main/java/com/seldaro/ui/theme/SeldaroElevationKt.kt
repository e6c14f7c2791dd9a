@file:JvmName("SeldaroElevationKt")

package com.seldaro.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** CompositionLocal carrying the resolved [SeldaroElevation] tokens. */
public val LocalSeldaroElevation: ProvidableCompositionLocal<SeldaroElevation> =
    staticCompositionLocalOf { SeldaroElevation() }
