/*
 * Selects the base glass style and shape that GlassBar applies.
 */
package com.seldaro.ui.component.premium

enum class GlassBarPosition { Top, Bottom, Floating }
