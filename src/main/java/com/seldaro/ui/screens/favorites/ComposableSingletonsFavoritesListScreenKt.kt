/*
 * Holds the fixed composable lambdas of the favorites list screen as object properties, so each is
 * built once and the same instance can be passed into a slot. Several are built from the others:
 * topBar passes topBarTitle and backButton to TopAppBar, backButton uses backArrowIcon as its
 * content, and removeFavoriteBadge wraps removeFavoriteIcon in a circle at 90% surface opacity.
 * These references sit inside lambda bodies, so they are read only when the lambda is composed,
 * which is why removeFavoriteBadge may name a property declared below it. Texts come from
 * seldaroString in the "ui" group and sizes from SeldaroDesignSystem.spacing. Tapping the back
 * button calls navigateBackSafe on the shared AppNavigator.
 */
package com.seldaro.ui.screens.favorites

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ExperimentalMaterial3Api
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

import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Shared composable lambdas used by the favorites list screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsFavoritesListScreenKt {

    /**
     * Bold "my favorites" title of the top bar.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            text = seldaroString("ui", "my_favorites"),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Back arrow icon.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Navigation button that goes back.
     */
    internal val backButton: @Composable () -> Unit = {
        IconButton(
            onClick = { AppNavigator.shared().navigateBackSafe() },
            content = backArrowIcon
        )
    }

    /**
     * Top app bar of the screen.
     */
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = topBarTitle,
            navigationIcon = backButton,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }

    /**
     * Centered empty-state icon shown when there are no favorites.
     */
    internal val emptyStateIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The description is the localized "no_favorites" text rather than a generic label, so
            // a screen reader announces the empty state itself. The surrounding Box fills all the
            // space it is given and centers the icon, so where the icon appears depends on the
            // bounds of the slot the caller places this in; it is drawn at the massive spacing
            // size in the primary color.
            Icon(
                imageVector = Icons.Default.FavoriteBorder,
                contentDescription = seldaroString("ui", "no_favorites"),
                modifier = Modifier.size(SeldaroDesignSystem.spacing.massive),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Centered image placeholder.
     */
    internal val imagePlaceholder: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Drawn at the minTouch spacing size and tinted onSurfaceVariant, a more muted color
            // than the primary tint of the empty-state icon. As with that icon, the Box fills its
            // parent and centers the content, so the placeholder stays in the middle of whatever
            // area the caller reserves for it.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    /**
     * Circular surface holding the remove-from-favorites icon.
     */
    internal val removeFavoriteBadge: @Composable () -> Unit = {
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            content = removeFavoriteIcon
        )
    }

    /**
     * Filled heart icon for removing an item from favorites.
     */
    internal val removeFavoriteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = seldaroString("ui", "remove_from_favorites"),
            modifier = Modifier
                .padding(SeldaroDesignSystem.spacing.sm)
                .size(SeldaroDesignSystem.spacing.xl),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
