/*
 * Holds ten composable lambdas, each of which builds a new screen object and renders its Content,
 * ignoring both the NavBackStackEntry argument and the AnimatedContentScope receiver. Their type
 * matches the content parameter of a Navigation Compose destination, so a nav graph can pass them
 * directly. As object properties, each lambda is created once and the same instance is reused on
 * every call.
 */
package com.seldaro.ui.navigation.common

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.seldaro.ui.screens.about.AboutScreen
import com.seldaro.ui.screens.favorites.FavoritesListScreen
import com.seldaro.ui.screens.policy.PolicyListScreen
import com.seldaro.ui.screens.policy.PrivacyPolicyScreen
import com.seldaro.ui.screens.policy.RefundPolicyScreen
import com.seldaro.ui.screens.policy.ShippingPolicyScreen
import com.seldaro.ui.screens.policy.TermsScreen
import com.seldaro.ui.screens.settings.ThemeSettingsScreen
import com.seldaro.ui.screens.support.ContactSupportScreen
import com.seldaro.ui.screens.support.HelpScreen

internal object ComposableSingletonsAppCommonNavGraph {

    /**
     * The constructor runs each time the body runs, so no screen instance carries over from one
     * run to the next.
     */
    val lambdaFavoritesList: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FavoritesListScreen().Content()
    }

    val lambdaThemeSettings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ThemeSettingsScreen().Content()
    }

    val lambdaHelp: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        HelpScreen().Content()
    }

    val lambdaContactSupport: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ContactSupportScreen().Content()
    }

    val lambdaAbout: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AboutScreen().Content()
    }

    val lambdaPolicyList: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PolicyListScreen().Content()
    }

    /**
     * None of these lambdas reads route arguments from the entry.
     */
    val lambdaPrivacyPolicy: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PrivacyPolicyScreen().Content()
    }

    val lambdaTerms: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        TermsScreen().Content()
    }

    val lambdaRefundPolicy: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RefundPolicyScreen().Content()
    }

    val lambdaShippingPolicy: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ShippingPolicyScreen().Content()
    }
}
