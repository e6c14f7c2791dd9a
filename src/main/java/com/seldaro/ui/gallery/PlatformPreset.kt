/*
 * Pairs a display label with a PlatformProfile as one immutable value.
 */
package com.seldaro.ui.gallery

import com.seldaro.core.feature.platform.registry.PlatformProfile

internal data class PlatformPreset(
    val label: String,
    val profile: PlatformProfile,
)
