/*
 * Provides a composable that keeps one HapticChoreographer tied to the design system's current
 * haptics.
 */
@file:JvmName("HapticChoreographerKt")

package com.seldaro.ui.component.signature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Remembers a [HapticChoreographer] bound to the current
 * [SeldaroDesignSystem.haptics].
 */
@Composable
public fun rememberHapticChoreographer(): HapticChoreographer {
    val haptics = SeldaroDesignSystem.haptics
    // Keying remember on haptics builds a new choreographer only when the provided haptics
    // instance changes.
    return remember(haptics) { HapticChoreographer(haptics) }
}
