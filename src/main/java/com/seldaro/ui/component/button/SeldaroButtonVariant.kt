package com.seldaro.ui.component.button

/**
 * Intent variant for [SeldaroButton].
 */
enum class SeldaroButtonVariant {Primary, Secondary, Text, Destructive}
