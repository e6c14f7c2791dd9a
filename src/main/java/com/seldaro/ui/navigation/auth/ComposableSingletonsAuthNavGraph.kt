/*
 * Supplies one composable content lambda per auth destination, each typed to match the content
 * parameter Navigation Compose uses for a destination. Lambdas for routes that carry arguments
 * decode the back stack entry into the typed AuthRoute with toRoute and pass its fields to the
 * screen. The others ignore the entry. SendOtp and VerifyOtp both open OTPScreen and differ only
 * in whether an otp is forwarded, so OTPScreen.Content must also accept a call without otp.
 */
package com.seldaro.ui.navigation.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.ui.screens.auth.LoginScreen
import com.seldaro.ui.screens.auth.OTPScreen
import com.seldaro.ui.screens.auth.SetMPinScreen
import com.seldaro.ui.screens.auth.SignInSuccessScreen
import com.seldaro.ui.screens.auth.SignUpScreen
import com.seldaro.ui.screens.auth.VerifyMPinScreen
import com.seldaro.ui.screens.splash.SplashScreen
import com.seldaro.ui.screens.welcome.WelcomeScreen

/**
 * Holding the lambdas as vals of a singleton object creates each lambda once and reuses it. The
 * screen objects themselves are constructed inside each lambda body every time it runs.
 */
internal object ComposableSingletonsAuthNavGraph {

	//region Splash
	val splashScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ SplashScreen() }
	//endregion

	//region Welcome
	val welcomeScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ WelcomeScreen() }

	//endregion

	//region Login
	val loginScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ LoginScreen().Content() }

	//endregion

	//region AuthRoute.SendOtp
	val sendOtpScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{
			val route = it.toRoute<AuthRoute.SendOtp>()

			OTPScreen().Content(
				mobile = route.mobile,
				email = route.email
			)
		}
	//endregion

	//region AuthRoute.VerifyOtp
	val verifyOtpScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{
			val route = it.toRoute<AuthRoute.VerifyOtp>()

			OTPScreen().Content(
				mobile = route.mobile,
				email = route.email,
				otp = route.otp
			)
		}
	//endregion

	//region SignUp

	val signUpScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ SignUpScreen().Content() }
	//endregion

	//region MPin

	val setMPinScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ SetMPinScreen().Content() }

	/**
	 * Like set MPin, this destination takes no route arguments, so the back stack entry goes
	 * unread.
	 */
	val verifyMPinScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{ VerifyMPinScreen().Content() }
	//endregion

	//region AuthRoute.Success
	val signInSuccessScreenLambda: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
		{
			val route = it.toRoute<AuthRoute.Success>()

			SignInSuccessScreen().Content(
				message = route.message,
				nextRoute = route.nextRoute
			)
		}
	//endregion
}
