package com.seldaro.ui.component.button

/**
 * Physical size tier for [SeldaroButton].
 */
enum class SeldaroButtonSize {Small, Medium, Large}
