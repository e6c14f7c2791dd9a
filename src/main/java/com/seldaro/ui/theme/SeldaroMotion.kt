/*
 * Builds animation specs from five configurable durations and shared easing curves. Each tween
 * helper pairs one duration with one easing and returns a new TweenSpec on every call. Callers can
 * vary durations per theme with copy(), while the curves and springs in the companion stay fixed.
 * Instances reach composables through LocalSeldaroMotion.
 */
package com.seldaro.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Durations are in milliseconds, as tween's durationMillis expects.
 */
data class SeldaroMotion(
    val durationInstant: Int = 100,
    val durationFast: Int = 200,
    val durationNormal: Int = 350,
    val durationSlow: Int = 500,
    val durationEmphasis: Int = 700,
) {
    fun <T> tweenInstant(): TweenSpec<T> = tween(durationMillis = durationInstant, easing = easeDefault)
    fun <T> tweenFast(): TweenSpec<T> = tween(durationMillis = durationFast, easing = easeDefault)
    fun <T> tweenNormal(): TweenSpec<T> = tween(durationMillis = durationNormal, easing = easeDefault)
    /**
     * The slow and emphasis tweens use their own curves instead of easeDefault.
     */
    fun <T> tweenSlow(): TweenSpec<T> = tween(durationMillis = durationSlow, easing = easeInOut)
    fun <T> tweenEmphasis(): TweenSpec<T> = tween(durationMillis = durationEmphasis, easing = easeEmphasis)
    /**
     * Fades are asymmetric: with the default durations, entering takes 350 ms and decelerates,
     * while leaving takes 200 ms and accelerates.
     */
    fun <T> tweenFadeIn(): TweenSpec<T> = tween(durationMillis = durationNormal, easing = easeOut)
    fun <T> tweenFadeOut(): TweenSpec<T> = tween(durationMillis = durationFast, easing = easeIn)

    companion object {
        val easeDefault = CubicBezierEasing(0.20f, 0.00f, 0.00f, 1.00f)
        val easeIn = CubicBezierEasing(0.30f, 0.00f, 0.80f, 0.15f)
        val easeOut = CubicBezierEasing(0.00f, 0.00f, 0.20f, 1.00f)
        val easeInOut = CubicBezierEasing(0.40f, 0.00f, 0.00f, 1.00f)
        // Both handles sit at x 0.00 and the end handle at y 1.00, so this curve climbs steepest
        // at the start and then settles.
        val easeEmphasis = CubicBezierEasing(0.00f, 0.00f, 0.00f, 1.00f)

        // These springs are typed Float only; Dp or Offset animations need a generic spec like
        // seldaroBounceSpec.
        val springDefault = spring<Float>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
        val springBouncy = spring<Float>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 300f)
        val springGentle = spring<Float>(dampingRatio = 0.8f, stiffness = 200f)
        // Damping below 1 bounces, so springGentle (0.8) and springSnap (0.9) overshoot only
        // slightly.
        val springSnap = spring<Float>(dampingRatio = 0.9f, stiffness = Spring.StiffnessHigh)

        // Same damping and stiffness as SeldaroIdentity's bounce constants, but written as
        // literals; change both together.
        val seldaroBounce = spring<Float>(
            dampingRatio = 0.60f,
            stiffness = 380f,
        )

        // Generic form of seldaroBounce for non-Float values; each call returns a new spec.
        fun <T> seldaroBounceSpec(): SpringSpec<T> = spring(
            dampingRatio = 0.60f,
            stiffness = 380f,
        )
    }
}
