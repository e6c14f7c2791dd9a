package com.seldaro.ui.component.color

/**
 * Represents a selectable color with display name and hex color value.
 */
internal data class ColorOption(
	val name: String,
	val hex: String,
)
