/*
 * Stores the given controller in AppNavigator once per controller instance, using remember as a
 * keyed side effect during composition.
 */
package com.seldaro.ui.navigation.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.seldaro.ui.navigation.navigator.AppNavigator

@Composable
internal fun WireNavigator(navController: NavHostController) {
    remember(navController) {
        AppNavigator.navigationController = navController
        navController
    }
}
