/*
 * Wraps a haptics service and gives each interaction gesture a named method that fires a single
 * haptic event. Only code in this module can build one, for example through
 * rememberHapticChoreographer.
 */
package com.seldaro.ui.component.signature

import com.seldaro.ui.theme.SeldaroHapticEvent
import com.seldaro.ui.theme.SeldaroHaptics

/**
 * Thin convenience layer over [SeldaroHaptics] that maps interaction
 * gestures to haptic events.
 */
public class HapticChoreographer internal constructor(private val haptics: SeldaroHaptics) {
    public fun navLight(): Unit = haptics.perform(SeldaroHapticEvent.Light)
    public fun selectionMedium(): Unit = haptics.perform(SeldaroHapticEvent.Selection)
    /**
     * toggleLight fires the same Selection event as selectionMedium, not the Light event.
     */
    public fun toggleLight(): Unit = haptics.perform(SeldaroHapticEvent.Selection)
    public fun confirmSuccess(): Unit = haptics.perform(SeldaroHapticEvent.Success)
    public fun warningMedium(): Unit = haptics.perform(SeldaroHapticEvent.Warning)
    public fun errorHeavy(): Unit = haptics.perform(SeldaroHapticEvent.Error)
    /**
     * dragSnap fires the Heavy haptic event.
     */
    public fun dragSnap(): Unit = haptics.perform(SeldaroHapticEvent.Heavy)
}
