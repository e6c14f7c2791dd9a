/*
 * Defines the policy list screen's composable content as lambdas stored on one object, so each
 * lambda is created once and the same instance is handed out on every recomposition. The pieces
 * nest: topAppBar passes policiesLegalTitle and navigationIcon into TopAppBar, navigationIcon
 * wraps backIcon, and policyCard passes elevatedCardContent as its card content. policyCard and
 * lastUpdatedItem take a LazyItemScope receiver, so they can serve directly as item content in a
 * lazy list. Text comes from seldaroString lookups in the "ui" group rather than literals.
 */
package com.seldaro.ui.screens.policy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/** Rendering-only composable lambdas extracted from the policy list screen. */
object ComposableSingletonsPolicyListScreen {
    /**
     * Bold title slot for topAppBar, read from the "policies_legal" key.
     */
    val policiesLegalTitle: @Composable ()
        -> Unit = {
        Text(
            text = seldaroString("ui", "policies_legal"),
            fontWeight = FontWeight.Bold
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * A click asks the shared AppNavigator to go back through navigateBackSafe. backIcon is read
     * only when this lambda runs, not when the object is initialised.
     */
    val navigationIcon: @Composable ()
        -> Unit = {
        IconButton(
            onClick = {
                AppNavigator.shared().navigateBackSafe()
            },
            content = backIcon
        )
    }

    /**
     * The container colour is set to surface; the other TopAppBar colours keep the defaults from
     * topAppBarColors.
     */
    val topAppBar: @Composable ()
        -> Unit = {
        TopAppBar(
            title = policiesLegalTitle,
            navigationIcon = navigationIcon,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }

    /**
     * The ColumnScope receiver matches the content slot of SeldaroElevatedCard, which is why
     * policyCard can pass this lambda straight in as content.
     */
    val elevatedCardContent: @Composable
        ColumnScope
        .() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon size uses the xxl spacing token rather than an icon size. The
            // onPrimaryContainer tint pairs with the primaryContainer background that policyCard
            // sets on the card.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // Uses the same onPrimaryContainer colour as the icon, so it reads against the card's
            // primaryContainer background.
            Text(
                text = seldaroString("ui", "please_read_our_policies_to_understand_your_righ"),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Builds a full-width elevated card with medium shape and primaryContainer colour. The card's
     * inner row and text come entirely from elevatedCardContent.
     */
    val policyCard: @Composable
        LazyItemScope
        .() -> Unit = {
        val modifier = Modifier.fillMaxWidth()
        val colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
        SeldaroElevatedCard(
            modifier = modifier,
            shape = SeldaroDesignSystem.shapes.medium,
            colors = colors,
            content = elevatedCardContent
        )
    }

    /**
     * Centres a single line horizontally; the lg top padding is the only spacing this item adds.
     */
    val lastUpdatedItem: @Composable
        LazyItemScope
        .() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SeldaroDesignSystem.spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Small body style in onSurfaceVariant keeps this line visually quieter than the card
            // text.
            Text(
                text = seldaroString("ui", "last_updated_february_2026"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
