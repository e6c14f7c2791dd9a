/*
 * Builds the auth flow's navigation graph on a given NavHostController, binding each AuthRoute
 * type to one screen lambda through seldaroComposable. The graph opens on Splash, and later moves
 * between destinations come from the screens, not from this class.
 */
package com.seldaro.ui.navigation.auth

import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.createGraph
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.ui.navigation.seldaroComposable

/**
 * The auth flow's graph. Each destination shows its auth screen; the screens drive the flow
 * themselves through [com.seldaro.ui.navigation.navigator.AppNavigator] and the auth controller.
 */
class AuthNavGraph {
    fun navGraph(controller: NavHostController): NavGraph {
        // createGraph builds the graph from this controller's navigators, so the result belongs
        // with the controller passed in.
        return controller.createGraph(
            startDestination = AuthRoute.Splash
        ) {
            // The type argument is the route class that selects the destination, and the lambda is
            // its content.
            seldaroComposable<AuthRoute.Splash>(ComposableSingletonsAuthNavGraph.splashScreenLambda)
            seldaroComposable<AuthRoute.Welcome>(ComposableSingletonsAuthNavGraph.welcomeScreenLambda)
            seldaroComposable<AuthRoute.Login>(ComposableSingletonsAuthNavGraph.loginScreenLambda)
            seldaroComposable<AuthRoute.SendOtp>(ComposableSingletonsAuthNavGraph.sendOtpScreenLambda)
            seldaroComposable<AuthRoute.VerifyOtp>(ComposableSingletonsAuthNavGraph.verifyOtpScreenLambda)
            // The Register route shows the sign-up screen lambda.
            seldaroComposable<AuthRoute.Register>(ComposableSingletonsAuthNavGraph.signUpScreenLambda)
            seldaroComposable<AuthRoute.SetMpin>(ComposableSingletonsAuthNavGraph.setMPinScreenLambda)
            seldaroComposable<AuthRoute.VerifyMpin>(ComposableSingletonsAuthNavGraph.verifyMPinScreenLambda)
            seldaroComposable<AuthRoute.Success>(ComposableSingletonsAuthNavGraph.signInSuccessScreenLambda)
        }
    }
}
