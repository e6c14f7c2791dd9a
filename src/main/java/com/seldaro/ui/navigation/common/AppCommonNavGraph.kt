package com.seldaro.ui.navigation.common

import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.createGraph
import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.ui.navigation.seldaroComposable

class AppCommonNavGraph {
    /**
     * Builds a new graph on each call. createGraph only constructs it and does not attach it to
     * controller.
     */
    fun navGraph(controller: NavHostController): NavGraph {

        // FavoritesList must stay registered below, because a graph's start destination has to be
        // one of its own destinations.
        return controller.createGraph(startDestination = AppCommonRoute.FavoritesList) {

            // Each destination is keyed by its route type. Screens take no route arguments, so the
            // back stack entry is not read.
            seldaroComposable<AppCommonRoute.FavoritesList> {
                FavoritesListScreen()
            }

            seldaroComposable<AppCommonRoute.SettingsTheme> {
                SettingsThemeScreen()
            }

            seldaroComposable<AppCommonRoute.SupportHelp> {
                SupportHelpScreen()
            }

            seldaroComposable<AppCommonRoute.SupportContact> {
                SupportContactScreen()
            }

            seldaroComposable<AppCommonRoute.About> {
                AboutScreen()
            }

            seldaroComposable<AppCommonRoute.PolicyList> {
                PolicyListScreen()
            }

            seldaroComposable<AppCommonRoute.PolicyPrivacy> {
                PolicyPrivacyScreen()
            }

            seldaroComposable<AppCommonRoute.PolicyTerms> {
                PolicyTermsScreen()
            }

            seldaroComposable<AppCommonRoute.PolicyRefund> {
                PolicyRefundScreen()
            }

            seldaroComposable<AppCommonRoute.PolicyShipping> {
                PolicyShippingScreen()
            }

        }
    }

}
