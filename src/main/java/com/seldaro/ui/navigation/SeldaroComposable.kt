/*
 * Gives each destination registered through it the same four transitions: push animations when
 * moving forward to or away from the route, pop animations when going back.
 */
package com.seldaro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.seldaro.ui.component.animation.SeldaroTransitions

/**
 * Registers a destination for route type [T] with the Seldaro push/pop transitions.
 */
inline fun <reified T : Any> NavGraphBuilder.seldaroComposable(
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) {
    // composable<T> is the type-safe route overload, so T must be a serializable route class;
    // content is passed through as it is.
    composable<T>(
        enterTransition = { SeldaroTransitions.pushEnter },
        exitTransition = { SeldaroTransitions.pushExit },
        popEnterTransition = { SeldaroTransitions.popEnter },
        popExitTransition = { SeldaroTransitions.popExit },
        content = content,
    )
}
