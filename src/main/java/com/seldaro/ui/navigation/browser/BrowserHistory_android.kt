package com.seldaro.ui.navigation.browser

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** No-op on Android. */
@Composable
fun BindBrowserHistory(
    navController: NavHostController,
    routeToFragment: ((NavBackStackEntry) -> String)?,
    restoreFromFragment: ((String) -> Unit)?,
) {
    // Intentionally empty.
}
