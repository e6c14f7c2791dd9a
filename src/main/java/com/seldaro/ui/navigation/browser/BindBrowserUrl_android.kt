package com.seldaro.ui.navigation.browser

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/** No-op on Android. */
@Composable
fun BindBrowserUrl(
    navController: NavHostController,
    config: WebUrlConfig,
) = Unit
