/*
 * Holds reusable enter and exit animations as values of one object. Most of them join a movement
 * (slide, scale or size change) to a fade with the + operator. Tween timings come from three
 * millisecond constants with SeldaroMotion easings, while some entrances drive their movement with
 * springs instead. fadeThrough and sharedElementContent pair one enter with one exit into a
 * ContentTransform via togetherWith, so both halves run at the same time.
 */
package com.seldaro.ui.component.animation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.ui.Alignment
import com.seldaro.ui.theme.SeldaroMotion

/**
 * Foundational Seldaro transition presets.
 * The motion system is orchestrated centrally through [SeldaroMotion] curve rules.
 */
object SeldaroTransitions {

    // ── Durations ──
    private const val FAST = 200
    /**
     * NORMAL sets the timing for push, pop, modal exit, glass exit and most entrance fades.
     */
    private const val NORMAL = 350
    /**
     * SLOW is used only by modalEnter and glassRevealEnter, so those entrances take 500 ms while
     * their exits take 350 ms. The modal slides in from and out to 15% of its height below.
     */
    private const val SLOW = 500

    // ─── Push Navigation (lateral energy) ──────────────────────────────
    // Content slides in from the right, exits to the left.
    val pushEnter: EnterTransition =
        slideInHorizontally(tween(NORMAL, easing = SeldaroMotion.easeDefault)) { (it * 0.25f).toInt() } +
        fadeIn(tween(NORMAL, easing = SeldaroMotion.easeDefault), initialAlpha = 0.5f)

    /**
     * The offset lambda receives the full width, and a negative result moves left. With a width of
     * 1080 px, pushEnter starts 270 px to the right and pushExit ends 162 px to the left. The
     * outgoing screen dims only to 0.7 alpha.
     */
    val pushExit: ExitTransition =
        slideOutHorizontally(tween(NORMAL, easing = SeldaroMotion.easeDefault)) { -(it * 0.15f).toInt() } +
        fadeOut(tween(NORMAL, easing = SeldaroMotion.easeDefault), targetAlpha = 0.7f)

    // ─── Pop Navigation (reverse push) ─────────────────────────────────
    // Content slides in from the left, exits to the right.
    val popEnter: EnterTransition =
        slideInHorizontally(tween(NORMAL, easing = SeldaroMotion.easeDefault)) { -(it * 0.15f).toInt() } +
        fadeIn(tween(NORMAL, easing = SeldaroMotion.easeDefault), initialAlpha = 0.7f)

    /**
     * This mirrors pushEnter: the screen leaves toward +25% of its width at 0.5 alpha, while
     * popEnter arrives from -15% at 0.7, which reverses push's offsets and alphas.
     */
    val popExit: ExitTransition =
        slideOutHorizontally(tween(NORMAL, easing = SeldaroMotion.easeDefault)) { (it * 0.25f).toInt() } +
        fadeOut(tween(NORMAL, easing = SeldaroMotion.easeDefault), targetAlpha = 0.5f)

    // ─── Modal Presentation (vertical energy) ──────────────────────────
    // Content slides up from below.
    val modalEnter: EnterTransition =
        slideInVertically(tween(SLOW, easing = SeldaroMotion.easeDefault)) { (it * 0.15f).toInt() } +
        fadeIn(tween(SLOW, easing = SeldaroMotion.easeDefault))

    // Content slides down and fades out.
    val modalExit: ExitTransition =
        slideOutVertically(tween(NORMAL, easing = SeldaroMotion.easeIn)) { (it * 0.15f).toInt() } +
        fadeOut(tween(NORMAL, easing = SeldaroMotion.easeIn))

    // ─── Fade Through (for tab/category switches) ──────────────────────
    // Smooth crossfade without directional movement.
    val fadeThroughEnter: EnterTransition =
        fadeIn(tween(NORMAL, delayMillis = 100, easing = SeldaroMotion.easeOut)) +
        scaleIn(tween(NORMAL, delayMillis = 100, easing = SeldaroMotion.easeOut), initialScale = 0.92f)

    /**
     * There is no delay here and the exit lasts 200 ms, while the enter waits 100 ms and lasts 350
     * ms. The two fades therefore overlap only from 100 to 200 ms, and the new content settles at
     * 450 ms.
     */
    val fadeThroughExit: ExitTransition =
        fadeOut(tween(FAST, easing = SeldaroMotion.easeIn))

    // ─── Glass Reveal (scale + fade overlay) ────────────────────────────
    val glassRevealEnter: EnterTransition =
        scaleIn(
            animationSpec = tween(SLOW, easing = SeldaroMotion.easeDefault),
            initialScale = 0.95f,
        ) + fadeIn(tween(SLOW, easing = SeldaroMotion.easeDefault))

    /**
     * The exit shrinks back to the same 0.95 scale the entrance starts from, but it takes 350 ms
     * with easeIn instead of 500 ms.
     */
    val glassRevealExit: ExitTransition =
        scaleOut(
            animationSpec = tween(NORMAL, easing = SeldaroMotion.easeIn),
            targetScale = 0.95f,
        ) + fadeOut(tween(NORMAL, easing = SeldaroMotion.easeIn))

    // ─── Hero Lift (hierarchy transition) ───────────────────────────────
    // Spring scale lift + fade.
    val heroLiftEnter: EnterTransition =
        scaleIn(
            animationSpec = spring(dampingRatio = 0.60f, stiffness = 380f),
            initialScale = 0.92f,
        ) + fadeIn(tween(NORMAL, easing = SeldaroMotion.easeOut))

    /**
     * The entrance scale spring has a damping ratio below 1, so it overshoots before settling. The
     * exit shrinks only to 0.96 over 200 ms.
     */
    val heroLiftExit: ExitTransition =
        scaleOut(
            animationSpec = tween(FAST, easing = SeldaroMotion.easeIn),
            targetScale = 0.96f,
        ) + fadeOut(tween(FAST, easing = SeldaroMotion.easeIn))

    // ─── Parallax Reveal (content rises over stacked background) ────────
    val parallaxRevealEnter: EnterTransition =
        slideInVertically(
            animationSpec = spring(dampingRatio = 0.60f, stiffness = 380f),
        ) { it / 6 } + fadeIn(tween(NORMAL, easing = SeldaroMotion.easeOut))

    /**
     * Offsets are integer fractions of the full height. For a height of 1200 px, the entrance
     * starts 200 px lower (it / 6) and the exit ends 150 px lower (it / 8).
     */
    val parallaxRevealExit: ExitTransition =
        slideOutVertically(tween(FAST, easing = SeldaroMotion.easeIn)) { it / 8 } +
        fadeOut(tween(FAST, easing = SeldaroMotion.easeIn))

    // ─── Morph FAB (expands from / shrinks toward the bottom) ───────────
    val morphFabEnter: EnterTransition =
        expandVertically(
            animationSpec = spring(
                dampingRatio = 0.50f,
                stiffness = 1500f,
            ),
            expandFrom = Alignment.Bottom,
        ) + fadeIn(tween(NORMAL, easing = SeldaroMotion.easeOut))

    /**
     * The entrance grows upward from the bottom edge on a stiff spring with 0.50 damping, so the
     * height bounces. This exit collapses toward that same bottom edge in 200 ms.
     */
    val morphFabExit: ExitTransition =
        shrinkVertically(
            animationSpec = tween(FAST, easing = SeldaroMotion.easeIn),
            shrinkTowards = Alignment.Bottom,
        ) + fadeOut(tween(FAST, easing = SeldaroMotion.easeIn))

    // ─── Combined: fadeThrough ContentTransform ─────────────────────────
    fun fadeThrough(): ContentTransform = fadeThroughEnter togetherWith fadeThroughExit

    // ─── Utility: sharedElementContent ──────────────────────────────────
    fun sharedElementContent(): ContentTransform = heroLiftEnter togetherWith heroLiftExit
}
