package com.seldaro.ui.screens.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.core.app.AppConfig
import com.seldaro.core.navigation.AccountRoute
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.adaptive.isAtLeastMediumWidth
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * Account tab. It shows the profile, stats, menus and session actions to a logged-in user, and a
 * sign-in prompt to everyone else.
 */
internal class AccountScreen {
    @Composable
    fun Content() {
        val businessViewModel = rememberViewModel { BusinessViewModel() }
        val selectedBusiness by businessViewModel.selectedBannerBusiness.collectAsState()
        // The selected business is both the key and the constructor argument, so the customer view
        // model follows whichever business is selected in the banner.
        val customerViewModel = rememberViewModel(selectedBusiness) {
            CustomerViewModel(selectedBusiness)
        }
        val authViewModel = rememberViewModel { AuthViewModel() }
        authViewModel.selectedBannerLanguage.collectAsState()

        val customer by customerViewModel.customer.collectAsState()
        val authUser by authViewModel.authUser.collectAsState()
        val isLoggedIn by authViewModel.isLoggedIn().collectAsState()

        // Refresh the login state when the screen enters composition
        LaunchedEffect(authViewModel) {
            AuthHandler.shared().checkIfLoggedIn()
        }

        val horizontalPadding = adaptiveHorizontalPadding()
        // Passed to each menu grid so the grid can lay out differently on medium and wider
        // screens.
        val isWide = isAtLeastMediumWidth()

        // The screen has two layouts: a scrolling account list when logged in, and a sign-in
        // prompt otherwise. It switches whenever the login flow emits a new value.
        if (isLoggedIn) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface),
                contentPadding = PaddingValues(bottom = SeldaroDesignSystem.spacing.lg),
            ) {
                item {
                    // Null name, email or mobile values are shown as empty text instead of
                    // failing. The id and creation time are passed through as they are.
                    HeroProfileSection(
                        name = authUser.name.orEmpty(),
                        email = authUser.email.orEmpty(),
                        phone = authUser.mobile.orEmpty(),
                        partyCode = authUser.id,
                        memberSince = authUser.createdAt,
                        horizontalPadding = horizontalPadding,
                        onEditClick = {
                            AppNavigator.shared().navigate(AccountRoute.Update)
                        },
                    )
                }

                // Stats appear only once a customer has loaded and has a positive sale or payment
                // total. A null customer, or one with both totals at zero or below, shows no stats
                // row.
                customer?.let { cust ->
                    if (cust.totalSale > 0 || cust.totalPayment > 0) {
                        item {
                            StatsSection(cust, horizontalPadding)
                        }
                    }
                }

                // All three section headers use the same padding, with extra space on top to
                // separate each group from the grid above it.
                item {
                    SectionHeader(
                        title = "My Activity",
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding)
                            .padding(
                                top = SeldaroDesignSystem.spacing.xxl,
                                bottom = SeldaroDesignSystem.spacing.md,
                            ),
                    )
                }
                item {
                    MenuGrid(buildActivityMenuItems(), horizontalPadding, isWide)
                }

                item {
                    SectionHeader(
                        title = "Settings & Preferences",
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding)
                            .padding(
                                top = SeldaroDesignSystem.spacing.xxl,
                                bottom = SeldaroDesignSystem.spacing.md,
                            ),
                    )
                }
                item {
                    MenuGrid(buildSettingsMenuItems(), horizontalPadding, isWide)
                }

                item {
                    SectionHeader(
                        title = "Support & Legal",
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding)
                            .padding(
                                top = SeldaroDesignSystem.spacing.xxl,
                                bottom = SeldaroDesignSystem.spacing.md,
                            ),
                    )
                }
                item {
                    MenuGrid(buildSupportMenuItems(), horizontalPadding, isWide)
                }

                // Reminders follow the menus and come before the logout and delete actions.
                item {
                    ReminderList()
                }

                item {
                    // Both actions are stacked and left aligned, with medium spacing between them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ActionButton(
                            icon = Icons.Default.Power,
                            title = AppLocalization().localization().accounts.logout,
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = MaterialTheme.colorScheme.primary,
                            onClick = {
                                authViewModel.logout()
                                AlertHandler.shared().showAlert(
                                    title = AppLocalization().localization().accounts.logoutAlertTitle,
                                    message = AppLocalization().localization().accounts.logoutAlertMessage,
                                )
                            },
                        )

                        ActionButton(
                            icon = Icons.Default.Delete,
                            title = "Delete Account",
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.error,
                            onClick = {
                                authViewModel.logout()
                                AppNavigator.shared().navigate(AccountRoute.Delete)
                            },
                        )
                    }
                }

                item {
                    FooterSection()
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = horizontalPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.logoLarge),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    tonalElevation = SeldaroDesignSystem.spacing.xs,
                ) {
                    SeldaroLogoAnimationView()
                }

                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

                Text(
                    text = "Welcome to ${AppConfig.shared().appName}",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

                Text(
                    text = "Sign in to access your account, orders, and personalized recommendations",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.xxxl),
                )

                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))

                // The button spans 80% of the column width; for example, on a 400dp wide column it
                // is 320dp wide.
                PremiumCTA(
                    title = AppLocalization().localization().accountAuthentication.loginRegister,
                    onClick = { authViewModel.showAuthContainer() },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    icon = Icons.AutoMirrored.Filled.Login,
                    hapticEvent = SeldaroHapticEvent.Light,
                )

                // The weighted spacer takes all leftover height, so the version text always sits
                // at the bottom. Because no free space remains, the Center arrangement above does
                // not shift the content; it starts at the top.
                Spacer(Modifier.weight(1f))

                Text(
                    text = "Version ${AppConfig.shared().version}",
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = SeldaroDesignSystem.spacing.lg),
                )
            }
        }
    }
}
