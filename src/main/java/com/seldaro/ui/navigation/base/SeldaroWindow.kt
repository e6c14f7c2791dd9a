/*
 * Builds the root composition: creates a nav controller, registers it with the app navigator,
 * passes it to a suspend callback, then wraps content in the preference-driven theme and layout
 * direction. The companion keeps a lazily created shared instance and a nullable nav graph.
 */
package com.seldaro.ui.navigation.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.compose.rememberNavController
import com.seldaro.ui.locale.SeldaroLayoutDirection
import com.seldaro.ui.theme.SeldaroThemeWithPreferences

open class SeldaroWindow {
    @Composable
    open fun Content(
        onNavHostReady: suspend (NavController) -> Unit,
        content: @Composable () -> Unit,
    ) {
        val navController = rememberNavController()

        WireNavigator(navController)

        // Keyed on the controller, so the callback restarts only if the controller changes.
        LaunchedEffect(navController) {
            onNavHostReady(navController)
        }

        SeldaroThemeWithPreferences {
            SeldaroLayoutDirection {
                content()
            }
        }
    }

    companion object {
        var instance: SeldaroWindow? = null

        var navGraph: NavGraph? = null

        fun shared(): SeldaroWindow {
            if (instance == null) {
                instance = SeldaroWindow()
            }
            return instance!!
        }
    }
}
