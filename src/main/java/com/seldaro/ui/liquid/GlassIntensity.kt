/*
 * Lists three glass effect strength levels, Full, Reduced and None, without attached values.
 */
package com.seldaro.ui.liquid

enum class GlassIntensity { Full, Reduced, None }
