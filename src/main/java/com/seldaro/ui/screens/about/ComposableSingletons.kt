/*
 * Builds the About screen's UI pieces as composable lambdas stored in object properties, so each
 * lambda is created once and the same instance is passed to every composition that uses it. The
 * top bar is put together from smaller lambdas: the title, and a navigation button whose icon is
 * its own lambda. Properties with a LazyItemScope receiver are meant to be lazy list item content.
 * The card item wraps the ColumnScope content lambda. All visible text except the back icon's
 * description comes from seldaroString lookups in the "ui" group, and sizes, spacing and shapes
 * come from the design system tokens.
 */
package com.seldaro.ui.screens.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

// Static composable lambdas used by the About screen.
internal object ComposableSingletons {
    internal object AboutScreen {
        val aboutTitle: @Composable () -> Unit = {
            Text(seldaroString("ui", "about"), fontWeight = FontWeight.Bold)
        }

        val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }

        /**
         * Each tap asks the shared AppNavigator instance to go back through navigateBackSafe. The
         * button draws backIcon as its content, and that property is read when the button
         * composes, not when this one is initialized.
         */
        val navigationIcon: @Composable () -> Unit = {
            IconButton(
                onClick = { AppNavigator.shared().navigateBackSafe() },
                content = backIcon
            )
        }

        /**
         * The opt-in is required because Material3 marks TopAppBar as experimental. The container
         * color is taken from the current theme's surface color at composition time, so it follows
         * theme changes.
         */
        @OptIn(ExperimentalMaterial3Api::class)
        val topBar: @Composable () -> Unit = {
            TopAppBar(
                title = aboutTitle,
                navigationIcon = navigationIcon,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface

                )
            )
        }
        /**
         * Fills all the space its parent gives it and centers the icon inside. The icon's size
         * comes from the touchPlus spacing token, not a fixed dp value. Its description is
         * localized so accessibility services can announce it.
         */
        val appLogoBox: @Composable () -> Unit = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Default.Storefront,
                    contentDescription = seldaroString("ui", "app_logo"),
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }

        /**
         * Has a ColumnScope receiver so cardItem can pass it straight as the card's content. It
         * still adds its own Column to apply lg padding and sm gaps between the heading and the
         * body text.
         */
        val cardContent: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)
            ) {
                Text(
                    seldaroString("ui", "about_seldaro"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = seldaroString(
                        "ui",
                        "seldaro_is_a_comprehensive_commerce_platform"
                    ) + "We help businesses manage inventory, customers, and operations efficiently.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        /**
         * Spans the full item width and draws the card in the theme's lowest surface container
         * color, with the design system's medium shape.
         */
        val cardItem: @Composable LazyItemScope.() -> Unit = {
            SeldaroElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = SeldaroDesignSystem.shapes.medium,
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                ),
                content = cardContent
            )
        }

        val connectWithUsItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                seldaroString("ui", "connect_with_us"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Uses the same heading style as connectWithUsItem, plus sm top padding to separate it
         * from the item above it in the list.
         */
        val legalItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                seldaroString("ui", "legal"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm)
            )
        }

        /**
         * Centers its children horizontally. The divider's own vertical sm padding adds to the sm
         * gap from spacedBy, so the divider sits 2×sm from the first text while the two texts are
         * only sm apart.
         */
        val footerItem: @Composable LazyItemScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)
            ) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = SeldaroDesignSystem.spacing.sm)
                )
                Text(
                    text = seldaroString("ui", "made_with_by_seldaro"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                // Uses a smaller body style than the line above, making this the least prominent
                // text in the footer.
                Text(
                    text = seldaroString("ui", "2026_seldaro_all_rights_reserved"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
