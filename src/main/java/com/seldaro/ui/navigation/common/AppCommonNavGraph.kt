/*
 * Builds the navigation graph for the app's shared screens: favorites, theme settings, help,
 * contact support, about, and the policy pages. Each route type from AppCommonRoute is registered
 * through seldaroComposable and bound to a block that builds its screen object and renders its
 * Content. The graph opens at the favorites list.
 */
package com.seldaro.ui.navigation.common

import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.createGraph
import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.ui.navigation.seldaroComposable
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

class AppCommonNavGraph {
    /**
     * Creates a new graph on the given controller each time it is called, so the caller owns the
     * result and decides when to attach it.
     */
    fun navGraph(controller: NavHostController): NavGraph {

        // The favorites list is shown first when nothing else has been navigated to.
        return controller.createGraph(startDestination = AppCommonRoute.FavoritesList) {

            // A new screen object is built every time this block runs, so no screen state lives on
            // that object between runs.
            seldaroComposable<AppCommonRoute.FavoritesList> {
                FavoritesListScreen().Content()
            }

            seldaroComposable<AppCommonRoute.SettingsTheme> {
                ThemeSettingsScreen().Content()
            }

            seldaroComposable<AppCommonRoute.SupportHelp> {
                HelpScreen().Content()
            }

            seldaroComposable<AppCommonRoute.SupportContact> {
                ContactSupportScreen().Content()
            }

            seldaroComposable<AppCommonRoute.About> {
                AboutScreen().Content()
            }

            // The policy index comes first, followed by the four policy pages it presumably leads
            // to; each is a separate route type.
            seldaroComposable<AppCommonRoute.PolicyList> {
                PolicyListScreen().Content()
            }

            seldaroComposable<AppCommonRoute.PolicyPrivacy> {
                PrivacyPolicyScreen().Content()
            }

            seldaroComposable<AppCommonRoute.PolicyTerms> {
                TermsScreen().Content()
            }

            seldaroComposable<AppCommonRoute.PolicyRefund> {
                RefundPolicyScreen().Content()
            }

            seldaroComposable<AppCommonRoute.PolicyShipping> {
                ShippingPolicyScreen().Content()
            }

        }
    }

}
