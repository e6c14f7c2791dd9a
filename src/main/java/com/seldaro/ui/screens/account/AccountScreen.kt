/*
 * Shows the account tab: a scrolling profile page for a signed-in user, or a sign-in prompt
 * otherwise, chosen from the auth view model's isLoggedIn flow. The selected banner business from
 * BusinessViewModel goes to CustomerViewModel, whose customer record feeds the optional sales and
 * payments row. AuthViewModel supplies the user shown in the hero header. Three menu sections come
 * from the build*MenuItems functions, and MenuGrid lays them out in one column or two depending on
 * the adaptive width check. Every menu entry and the edit badge navigate through the AppNavigator
 * singleton, and both the logout and delete buttons call logout on the auth view model first.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.money.IsoCurrency
import com.seldaro.core.feature.money.Money
import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.image.ImageView
import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.locale.SeldaroFormat
import com.seldaro.ui.locale.businessCurrencyCode
import com.seldaro.ui.locale.LocalCurrencyFormat

/**
 * Holds the screen's single composable entry point; the class keeps no fields, so all screen state
 * lives in the view models obtained inside Content.
 */
internal class AccountScreen {
    /**
     * Reads its state through collectAsState, so an emission on the selected business, customer,
     * auth user or login flows recomposes this function and redraws whichever branch is visible.
     */
    @Composable
    fun Content() {
        // Only selectedBannerBusiness is taken from this view model here; it decides which
        // CustomerViewModel is used below.
        val businessViewModel = rememberViewModel { BusinessViewModel() }
        val selectedBusiness by businessViewModel.selectedBannerBusiness.collectAsState()
        // selectedBusiness is passed both as rememberViewModel's first argument and into the
        // CustomerViewModel constructor, so the customer data follows whichever business is
        // selected in the banner.
        val customerViewModel = rememberViewModel(selectedBusiness) {
            CustomerViewModel(selectedBusiness)
        }
        val authViewModel = rememberViewModel { AuthViewModel() }
        authViewModel.selectedBannerLanguage.collectAsState()

        val customer by customerViewModel.customer.collectAsState()
        val authUser by authViewModel.authUser.collectAsState()
        val isLoggedIn by authViewModel.isLoggedIn.collectAsState()

        // Refresh the login state when the screen enters composition
        LaunchedEffect(authViewModel) {
            // The effect is keyed on authViewModel, so the check runs again only when a different
            // view model instance is supplied, not on every recomposition.
            AuthHandler.shared().checkIfLoggedIn()
        }

        // Both values are computed once per composition and passed down, so the header, menus and
        // buttons share one side padding and all three menus share one column decision.
        val horizontalPadding = adaptiveHorizontalPadding()
        val isWide = isAtLeastMediumWidth()

        // Only an exact true selects the profile page; false, or null if the flow is nullable,
        // shows the sign-in prompt instead.
        if (isLoggedIn == true) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface),
                contentPadding = PaddingValues(bottom = SeldaroDesignSystem.spacing.lg),
            ) {
                item {
                    // Nullable name, email and mobile become empty strings here.
                    // HeroProfileSection hides the email and phone rows when they are empty, but
                    // an empty name still renders as a blank headline.
                    HeroProfileSection(
                        userName = authUser.name.orEmpty(),
                        userEmail = authUser.email.orEmpty(),
                        userPhone = authUser.mobile.orEmpty(),
                        userId = authUser.id,
                        createdAt = authUser.createdAt,
                        horizontalPadding = horizontalPadding,
                        onEditProfile = {
                            AppNavigator.shared().navigate(AccountRoute.Update)
                        },
                    )
                }

                // The stats row appears only when a customer record exists and at least one total
                // is above zero. For example, totalSale 0 with totalPayment 1500 shows it, while
                // both at 0 or a null customer skips the item entirely.
                customer?.let { cust ->
                    if (cust.totalSale > 0 || cust.totalPayment > 0) {
                        item {
                            StatsSection(cust, horizontalPadding)
                        }
                    }
                }

                // Each section header carries xxl space above and md below so the three menu
                // groups stand apart; the same padding chain is repeated for all three headers.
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
                    // The item list is rebuilt each time this item composes; with isWide true, the
                    // six activity entries fill three two-column rows.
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
                    // The five settings entries make two full rows and one single-entry row in the
                    // wide layout, where MenuGrid pads the last row with a spacer.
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
                    // The four support entries make two full rows when wide, or four stacked cards
                    // when narrow.
                    MenuGrid(buildSupportMenuItems(), horizontalPadding, isWide)
                }

                item {
                    // Both buttons stretch to full width and stack with md spacing between them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The alert is raised in the same click handler right after
                        // authViewModel.logout() is called. Its title and message come from the
                        // localization bundle rather than literal strings.
                        ActionButton(
                            icon = Icons.Default.Power,
                            text = AppLocalization().localization().accounts.logout,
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

                        // Error container colors set this button apart from logout. Its handler
                        // calls logout before pushing AccountRoute.Delete.
                        ActionButton(
                            icon = Icons.Default.Delete,
                            text = "Delete Account",
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.error,
                            onClick = {
                                authViewModel.logout()
                                AppNavigator.shared().navigate(AccountRoute.Delete)
                            },
                        )
                    }
                }

                // This is the last list item, placed after the action buttons; its content is the
                // versionFooter lambda held by ComposableSingletonsAccountScreenKt.
                item(content = ComposableSingletonsAccountScreenKt.versionFooter)
            }
        } else {
            // The signed-out layout is a plain Column rather than a lazy list, so nothing in it
            // scrolls.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = horizontalPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A circular logoLarge badge in primaryContainer, whose content is
                // ComposableSingletonsAccountScreenKt.avatarPlaceholder.
                Surface(
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.logoLarge),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    tonalElevation = SeldaroDesignSystem.spacing.xs,
                ) {
                    ComposableSingletonsAccountScreenKt.avatarPlaceholder()
                }

                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

                // The app name is read from AppConfig during composition, so the greeting shows
                // whatever name the config reports.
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

                // The button spans 80% of the column width and does not navigate; it asks the auth
                // view model to show its auth container and passes the Light haptic event.
                PremiumCTA(
                    text = AppLocalization().localization().accountAuthentication.loginRegister,
                    onClick = { authViewModel.showAuthContainer() },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    leadingIcon = Icons.AutoMirrored.Filled.Login,
                    haptic = SeldaroHapticEvent.Light,
                )

                // The weighted spacer takes all the height left over in the Column. This pushes
                // the version text to the bottom edge and lays out the content above it from the
                // top.
                Spacer(Modifier.weight(1f))

                // The version is read from AppConfig in the same way as the app name.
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

/**
 * Draws the top profile header: a 280 dp box with a primaryContainer-to-surface gradient behind a
 * centered column. The column holds the avatar, the name, optional email and phone rows, and a
 * "Member since" line. The avatar and edit badge share one Box so the badge can sit on the
 * avatar's bottom-right corner. Only the year and month are taken from createdAt.
 */
@Composable
private fun HeroProfileSection(
    userName: String,
    userEmail: String,
    userPhone: String,
    userId: String,
    createdAt: String,
    horizontalPadding: Dp,
    onEditProfile: () -> Unit,
) {
    // Turns a "yyyy-MM-..." timestamp into "Mon yyyy"
    val sinceText = remember(createdAt) {
        // An empty createdAt skips parsing entirely, so the footer reads "Member since Recently".
        if (createdAt.isEmpty()) {
            "Recently"
        } else {
            runCatching {
                // Splitting on both "-" and "T" breaks an ISO-style value apart;
                // "2023-04-15T10:00:00Z" gives ["2023", "04", "15", "10:00:00Z"].
                val parts = createdAt.split("-", "T")
                // A year part and a month part are both needed. A value with no "-" or "T", such
                // as "2023", yields one part and falls back to "Recently".
                if (parts.size >= 2) {
                    // The year is the raw first part and is not validated, so whatever precedes
                    // the first separator is shown as is.
                    val year = parts[0]
                    // A month part that is not a number becomes 1, so "2023-xx" gives "Jan 2023".
                    val month = parts[1].toIntOrNull() ?: 1
                    // getOrNull guards the zero-based lookup: month 4 maps to index 3, "Apr",
                    // while month 0 or 13 gives null, which the template below turns into "Jan".
                    val monthName = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec").getOrNull(month - 1)
                    "${monthName ?: "Jan"} $year"
                } else "Recently"
            }.getOrDefault("Recently")
        }
    }

    // The header has a fixed height of 280 dp, so it does not grow when the email and phone rows
    // are both shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // This gradient box is declared first, so it sits beneath the column that follows, because
        // Box stacks its children in declaration order.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.primaryContainer,
                            MaterialTheme.colorScheme.surface
                        )
                    )
                )
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding)
                .padding(top = SeldaroDesignSystem.spacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // This inner Box stacks the avatar and the edit badge so the badge can be aligned to
            // the avatar's bottom-end corner.
            Box {
                Surface(
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.logoMedium),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = SeldaroDesignSystem.spacing.xs,
                    shadowElevation = SeldaroDesignSystem.spacing.sm
                ) {
                    // Padding by xs before clipping leaves a ring of the outer surface color
                    // around the clipped primaryContainer circle behind the image.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(SeldaroDesignSystem.spacing.xs)
                            .clip(CircleShape)
                            .background(
                                color = MaterialTheme.colorScheme.primaryContainer
                            )
                    ) {
                        // The user id is the media id of the avatar; no business owns it.
                        ImageView(id = userId, businessId = null)
                    }
                }

                // Unlike the menu cards, the badge uses Surface's own onClick; the xs offset
                // nudges it right and down past the avatar's edge.
                Surface(
                    onClick = onEditProfile,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(SeldaroDesignSystem.spacing.xxxl)
                        .offset(x = SeldaroDesignSystem.spacing.xs, y = SeldaroDesignSystem.spacing.xs),
                    color = MaterialTheme.colorScheme.primary,
                    shape = CircleShape
                ) {
                    Box(
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "Edit profile",
                            modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
            Text(
                text = userName,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))

            // The email row and its trailing spacer are both inside the check, so a missing email
            // leaves no extra gap.
            if (userEmail.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Email,
                        contentDescription = "Email",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = userEmail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
            }

            // The phone row follows the same pattern, so an empty number removes both the row and
            // its spacer.
            if (userPhone.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Phone,
                        contentDescription = "Phone",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = userPhone,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
            }

            // sinceText is either "Mon yyyy" from the parsing above or "Recently".
            Text(
                text = "Member since $sinceText",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Shows two equal stats cards, Total Sales and Payments, built from the customer's totals. Amounts
 * use the composition-local currency format and fall back to the business currency code when that
 * format has no ISO code.
 */
@Composable
private fun StatsSection(customer: Customer, horizontalPadding: Dp) {
    val currencyFormat = LocalCurrencyFormat.current
    // ifEmpty only replaces an empty isoCode; the symbol passed to the formatter still comes from
    // currencyFormat in both cases.
    val currencyCode = currencyFormat.isoCode.ifEmpty { businessCurrencyCode() }
    // Scales the amount by the currency's minor-unit factor before formatting
    fun amount(value: Long): String = SeldaroFormat.money(
        value * IsoCurrency.scaleFor(currencyCode),
        currencyCode,
        currencyFormat.symbol
    )
    // Both cards take weight 1f, so they split the row evenly whatever the length of their
    // formatted amounts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(top = SeldaroDesignSystem.spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
        verticalAlignment = Alignment.Top
    ) {
        // With a scale factor of 100, for example, a totalSale of 25 reaches SeldaroFormat.money
        // as 2500 together with the resolved code and symbol.
        StatsCard(
            value = amount(customer.totalSale),
            label = "Total Sales",
            icon = Icons.Default.ShoppingBag,
            modifier = Modifier.weight(1f)
        )
        StatsCard(
            value = amount(customer.totalPayment),
            label = "Payments",
            icon = Icons.Default.AccountBalanceWallet,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A card with a primary-colored icon, a bold value and a smaller label; the label doubles as the
 * icon's content description.
 */
@Composable
private fun StatsCard(
    value: String,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    SeldaroElevatedCard(
        modifier = modifier,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SeldaroDesignSystem.spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
            Text(
                text = value,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * A bold titleLarge heading; callers supply all of its spacing through modifier.
 */
@Composable
private fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * Lays out menu cards either one full-width card per row or, when isMediumWidth is true, two per
 * row. Both branches use the same side padding and md spacing.
 */
@Composable
private fun MenuGrid(
    items: List<MenuItem>,
    horizontalPadding: Dp,
    isMediumWidth: Boolean
) {
    if (isMediumWidth) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            // chunked(2) splits the list into pairs with a shorter final chunk, so five items
            // become [2, 2, 1].
            items.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { item ->
                        MenuItemCard(item = item, modifier = Modifier.weight(1f))
                    }
                    // This spacer takes the other weight share, so a lone item in the last row
                    // keeps half width; without it, that card would span the whole row.
                    if (rowItems.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    } else {
        // In the narrow layout each card fills the width and the cards stack vertically.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            items.forEach { item ->
                MenuItemCard(item = item, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun MenuItemCard(item: MenuItem, modifier: Modifier = Modifier) {
    // Clicks come through the seldaroPress modifier, not Surface's onClick. The card height is
    // fixed at spacing.massive, so long titles get no extra vertical space.
    Surface(
        modifier = modifier
            .height(SeldaroDesignSystem.spacing.massive)
            .seldaroPress(onClick = item.onClick),
        shape = SeldaroDesignSystem.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = SeldaroDesignSystem.elevation.e1
    ) {
        // The inner Row takes weight 1f, so the icon and title absorb spare width and the chevron
        // stays at the trailing edge.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.title,
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Navigate",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun ActionButton(
    icon: ImageVector,
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // As with MenuItemCard, the click is handled by seldaroPress and the height is fixed at
    // touchPlus.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.touchPlus)
            .seldaroPress(onClick = onClick),
        shape = SeldaroDesignSystem.shapes.medium,
        color = containerColor,
        tonalElevation = SeldaroDesignSystem.elevation.e1
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = text,
                tint = contentColor
            )
            // The text takes weight 1f, which keeps the trailing arrow at the end. Without that
            // weight, SpaceBetween would spread the three children evenly across the row.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = SeldaroDesignSystem.spacing.md),
                color = contentColor,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            Icon(
                imageVector = Icons.Default.ArrowCircleRight,
                contentDescription = "Navigate",
                tint = contentColor
            )
        }
    }
}

/**
 * Each call builds a new list whose click lambdas navigate through AppNavigator.shared(); the list
 * order is the on-screen order.
 */
private fun buildActivityMenuItems(): List<MenuItem> = listOf(
    MenuItem(Icons.Default.ShoppingBag, "My Orders") { AppNavigator.shared().navigate(AppCommonRoute.OrderList) },
    MenuItem(Icons.Default.AccountBalanceWallet, "Wallet") { AppNavigator.shared().navigate(AppCommonRoute.WalletHome) },
    MenuItem(Icons.Default.Receipt, "Transactions") { AppNavigator.shared().navigate(AppCommonRoute.TransactionList) },
    MenuItem(Icons.Default.Favorite, "Favorites") { AppNavigator.shared().navigate(AppCommonRoute.FavoritesList) },
    MenuItem(Icons.Default.LocationOn, "Addresses") { AppNavigator.shared().navigate(AccountRoute.Address) },
    MenuItem(Icons.Default.CardGiftcard, "Rewards & Offers") { AppNavigator.shared().navigate(AppCommonRoute.OfferList) }
)

/**
 * Edit Profile and Privacy & Security both navigate to AccountRoute.Update, the same route as the
 * avatar's edit badge.
 */
private fun buildSettingsMenuItems(): List<MenuItem> = listOf(
    MenuItem(Icons.Default.Person, "Edit Profile") { AppNavigator.shared().navigate(AccountRoute.Update) },
    MenuItem(Icons.Default.Notifications, "Notifications") { AppNavigator.shared().navigate(AppCommonRoute.NotificationList) },
    MenuItem(Icons.Default.Language, "Language") { AppNavigator.shared().navigate(AccountRoute.SelectLanguage) },
    MenuItem(Icons.Default.Lock, "Privacy & Security") { AppNavigator.shared().navigate(AccountRoute.Update) },
    MenuItem(Icons.Default.Palette, "Appearance") { AppNavigator.shared().navigate(AppCommonRoute.SettingsTheme) }
)

/**
 * The support entries navigate only to common routes; in the wide layout, Help Center and Contact
 * Support share the first row.
 */
private fun buildSupportMenuItems(): List<MenuItem> = listOf(
    MenuItem(Icons.AutoMirrored.Filled.Help, "Help Center") { AppNavigator.shared().navigate(AppCommonRoute.SupportHelp) },
    MenuItem(Icons.AutoMirrored.Filled.Chat, "Contact Support") { AppNavigator.shared().navigate(AppCommonRoute.SupportContact) },
    MenuItem(Icons.Default.Info, "About") { AppNavigator.shared().navigate(AppCommonRoute.About) },
    MenuItem(Icons.Default.Description, "Terms & Privacy") { AppNavigator.shared().navigate(AppCommonRoute.PolicyList) }
)
