/*
 * Holds the fixed, stateless composable pieces of the help and support screen: the top bar with
 * its title and back button, the help search field's placeholder, search and clear icons, the
 * contact-support card, the FAQ section header and the item shown when a search has no results.
 * Larger pieces are built from smaller ones by reference. The back arrow sits inside the back
 * button, which together with the title fills the top bar, and the support icon sits inside the
 * row that becomes the card's content. Two lambdas call the shared AppNavigator directly, one to
 * go back and one to open the support contact route. Receiver types mark where each piece can be
 * placed: ColumnScope content goes inside the card, and LazyItemScope pieces are called as items
 * of a lazy list.
 */
package com.seldaro.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Support
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.navigation.AppCommonRoute
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Every property holds a composable lambda that captures no state, so one shared instance serves
 * every composition instead of a new one each time. Properties initialize top to bottom on first
 * access to the object, so a lambda passed by reference to another (backArrowIcon into
 * backButton, topBarTitle and backButton into topBar, supportIcon into contactSupportRow,
 * contactSupportRow into contactSupportCard) must stay declared above its user, or the user would
 * read null.
 */
internal object ComposableSingletonsHelpScreen {
    /**
     * Bold screen title, placed in the top bar's title slot; its text is looked up through
     * seldaroString in the "ui" group each time it composes.
     */
    val topBarTitle: @Composable (() -> Unit) = {
        Text(
            text = seldaroString(
                "ui",
                "help_support"
            ),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The contentDescription is a fixed literal here, while the other icons in this object look up
     * their descriptions through seldaroString.
     */
    val backArrowIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Going back calls navigateBackSafe on the shared navigator instead of a callback passed down
     * from the screen, so the button takes no parameters and can be shared as a single instance.
     */
    val backButton: @Composable (() -> Unit) = {
        IconButton(
            onClick = {
                AppNavigator.shared().navigateBackSafe()
            },
            content = backArrowIcon
        )
    }

    /**
     * The container color is read from MaterialTheme at composition time, so the bar follows
     * whichever color scheme is active rather than a fixed color.
     */
    val topBar: @Composable (() -> Unit) = {
        TopAppBar(
            title = topBarTitle,
            navigationIcon = backButton,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
        )
    }

    /**
     * Placeholder text for the help search field.
     */
    val searchPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = seldaroString(
                "ui",
                "search_for_help"
            )
        )
    }

    /**
     * Search icon, with a localized description looked up under "search".
     */
    val searchIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = seldaroString(
                "ui",
                "search"
            )
        )
    }

    /**
     * Clear icon, with a localized description looked up under "clear".
     */
    val clearIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = seldaroString(
                "ui",
                "clear"
            )
        )
    }

    /**
     * The Box fills the Surface it is placed in, which is a minTouch square in contactSupportRow,
     * and centers an icon of size xxl inside it. The onPrimary tint contrasts with that Surface's
     * primary color.
     */
    val supportIcon: @Composable (() -> Unit) = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            content = {
                Icon(
                    imageVector = Icons.Default.Support,
                    contentDescription = "",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        )
    }

    /**
     * The ColumnScope receiver matches the content slot of SeldaroElevatedCard, which receives
     * this lambda. In the row, the text column has weight(1f), so it takes all the width left
     * after the icon square and the chevron, which keeps the chevron at the end. The md spacing
     * separates the three children, and lg padding surrounds the whole row.
     */
    val contactSupportRow: @Composable (ColumnScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Surface(
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
                    shape = SeldaroDesignSystem.shapes.small,
                    color = MaterialTheme.colorScheme.primary,
                    content = supportIcon
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            text = seldaroString(
                                "ui",
                                "contact_support"
                            ),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = seldaroString(
                                "ui",
                                "get_help_from_our_team"
                            ),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = seldaroString(
                        "ui",
                        "view_details"
                    ),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        )
    }

    /**
     * Tapping the card navigates to AppCommonRoute.SupportContact through the shared navigator.
     * The card's primaryContainer color is why the row's titles and chevron are tinted
     * onPrimaryContainer.
     */
    val contactSupportCard: @Composable (LazyItemScope.() -> Unit) = {
        SeldaroElevatedCard(
            onClick = {
                AppNavigator.shared().navigate(AppCommonRoute.SupportContact)
            },
            modifier = Modifier.fillMaxWidth(),
            shape = SeldaroDesignSystem.shapes.medium,
            colors = CardDefaults
                .elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            content = contactSupportRow
        )
    }

    /**
     * Section header styled as titleMedium and SemiBold, with sm of padding added above it only.
     */
    val faqHeader: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = seldaroString(
                "ui",
                "frequently_asked_questions"
            ),
            modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Empty-result item: a SearchOff icon of size massive, an lg spacer, then a titleMedium text.
     * The icon and text both use onSurfaceVariant and the no_results_found string, and are
     * centered horizontally with xxxl of vertical padding.
     */
    val noResultsItem: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = SeldaroDesignSystem.spacing.xxxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Icon(
                    imageVector = Icons.Default.SearchOff,
                    contentDescription = seldaroString(
                        "ui",
                        "no_results_found"
                    ),
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.massive),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
                Text(
                    text = seldaroString(
                        "ui",
                        "no_results_found"
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        )
    }
}
