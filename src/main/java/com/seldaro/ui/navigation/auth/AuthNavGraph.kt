package com.seldaro.ui.navigation.auth

import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.createGraph
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.core.navigation.DashboardRoute
import com.seldaro.ui.navigation.seldaroComposable
import org.koin.compose.viewmodel.koinViewModel

class AuthNavGraph {
    fun navGraph(controller: NavHostController): NavGraph {
        return controller.createGraph(
            startDestination = AuthRoute.Splash
        ) {

            seldaroComposable<AuthRoute.Splash> {
                val splashViewmodel = koinViewModel<SplashViewmodel>()
                // Unlike the other screens, the auth view model comes from the scope held by
                // AuthViewmodelHolder, not from this entry's ViewModelStore, so removing Splash
                // from the back stack does not clear it.
                val authViewmodel = AuthViewmodelHolder.koinScope.get<AuthViewmodel>()
                // Collection starts once each time Splash enters composition and stops when it
                // leaves. Effects other than the two handled below are ignored here.
                LaunchedEffect(Unit) {
                    authViewmodel.initEffectFlow.collect {
                        if (it is AuthEffects.NavigateToLogin) {
                            controller.navigate(AuthRoute.Welcome) {
                                // This clears the Splash screen from history
                                popUpTo(AuthRoute.Splash) {
                                    // Welcome becomes the root, so back from Welcome leaves the
                                    // graph rather than reopening Splash.
                                    inclusive = true
                                }
                            }
                        } else if (it is AuthEffects.NavigateToHome) {
                            controller.navigate(DashboardRoute.Dashboard) {
                                // This clears the Splash screen from history
                                popUpTo(AuthRoute.Splash) {
                                    inclusive = true
                                }
                            }
                        }
                    }
                }

                SplashRootScreen(viewModel = splashViewmodel)
            }

            seldaroComposable<AuthRoute.Welcome> {
                val welcomeViewmodel = koinViewModel<WelcomeViewmodel>()
                WelcomeRootScreen(viewModel = welcomeViewmodel, onNavigate = {
                    when (it) {
                        WelcomeUiEffects.NavigateToLogin -> controller.navigate(AuthRoute.Login)
                    }
                })
            }

            seldaroComposable<AuthRoute.Login> {
                val loginViewmodel = koinViewModel<LoginViewmodel>()
                LoginRootScreen(viewModel = loginViewmodel, onNavigate = {
                    when (it) {
                        is LoginUiEffects.NavigateToOtp -> controller.navigate(AuthRoute.SendOtp)
                    }
                })
            }

            seldaroComposable<AuthRoute.SendOtp> {
                val sendOtpViewmodel = koinViewModel<SendOtpViewmodel>()
                SendOtpRootScreen(viewModel = sendOtpViewmodel, onNavigate = {
                    when (it) {
                        is OtpUiEffects.NavigateToVerifyOtp -> controller.navigate(AuthRoute.VerifyOtp) {
                            // This replaces SendOtp with VerifyOtp, so only one OTP screen is on
                            // the stack at a time.
                            popUpTo(AuthRoute.SendOtp) {
                                inclusive = true
                            }
                        }
                    }
                })
            }

            seldaroComposable<AuthRoute.VerifyOtp> {
                val verifyOtpViewmodel = koinViewModel<VerifyOtpViewmodel>()
                VerifyOtpRootScreen(viewModel = verifyOtpViewmodel, onNavigate = {
                    when (it) {
                        is VerifyOtpEffects.NavigateToRegistration -> controller.navigate(
                            AuthRoute.Register
                        )

                        // SendOtp was popped when VerifyOtp opened, so this goes to the entry
                        // below it (Login on the Login → SendOtp path), not to SendOtp.
                        VerifyOtpEffects.BackToSendOtp -> controller.navigateUp()

                        VerifyOtpEffects.NavigateToSetMpin -> controller.navigate(AuthRoute.SetMpin) {
                            // Splash is the start destination, so popping it inclusively empties
                            // the whole auth back stack. Back from SetMpin then exits the graph
                            // instead of returning to the OTP screens.
                            popUpTo(AuthRoute.Splash) { inclusive = true }
                        }

                        VerifyOtpEffects.NavigateToVerifyMpin -> controller.navigate(AuthRoute.VerifyMpin) {
                            popUpTo(AuthRoute.Splash) { inclusive = true }
                        }
                    }
                })
            }

            seldaroComposable<AuthRoute.Register> {
                val registerViewmodel = koinViewModel<RegisterViewmodel>()
                RegisterRootScreen(viewModel = registerViewmodel, onNavigate = { effect ->
                    when (effect) {
                        RegisterEffects.navigateToSetMpin -> controller.navigate(AuthRoute.SetMpin) {
                            // This removes the registration form so back from SetMpin skips it.
                            // VerifyOtp, opened without popping, stays underneath.
                            popUpTo(AuthRoute.Register) { inclusive = true }
                        }

                        RegisterEffects.navigateToOtp -> controller.navigate(AuthRoute.SendOtp) {
                            popUpTo(AuthRoute.Register) { inclusive = true }
                        }
                    }
                })
            }

            seldaroComposable<AuthRoute.SetMpin> {
                val setMpinViewmodel = koinViewModel<SetMPinViewmodel>()
                SetMPinRootScreen(
                    navController = controller,
                    viewModel = setMpinViewmodel,
                    onNavigate = { effect ->
                        when (effect) {
                            is SetMpinEffects.navigateToMainScreen -> controller.navigate(DashboardRoute.Dashboard) {
                                // Only SetMpin is removed. Any entries still below it remain under
                                // Dashboard.
                                popUpTo(AuthRoute.SetMpin) { inclusive = true }
                            }
                        }
                    })
            }

            seldaroComposable<AuthRoute.VerifyMpin> {
                val verifyMpinViewmodel = koinViewModel<VerifyMPinViewmodel>()
                VerifyMPinRootScreen(
                    navController = controller,
                    viewModel = verifyMpinViewmodel,
                    onNavigate = { effect ->
                        when (effect) {
                            is VerifyMpinEffects.NavigateToMainScreen -> controller.navigate(
                                DashboardRoute.Dashboard
                            ) {
                                // When reached from VerifyOtp, Splash was already cleared, so
                                // Dashboard becomes the only entry.
                                popUpTo(AuthRoute.VerifyMpin) { inclusive = true }
                            }
                        }
                    })
            }

            seldaroComposable<AuthRoute.Success> {
                val successVm = koinViewModel<SuccessViewModel>()
                SuccessScreenRoot(
                    viewModel = successVm,
                    onContinueClick = {
                        // Navigate to Home Screen
                        controller.navigate(DashboardRoute.Dashboard) {
                            popUpTo(AuthRoute.Success) { inclusive = true }
                        }
                    }
                )
            }
        }
    }
}
