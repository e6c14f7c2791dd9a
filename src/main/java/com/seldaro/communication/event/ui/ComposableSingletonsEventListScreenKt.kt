/*
 * Holds fixed composable lambdas for the event list screen, built once and reused: search-field
 * slots, a filter icon and a floating action button for creating an event. The button nests
 * another lambda from this object as its content. Its click goes through the shared AppNavigator
 * to the "friendly/events/create" route with a NavArgs built with no arguments. Colors are read
 * from MaterialTheme when each lambda runs.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Shared composable lambdas used by `EventListScreen`.
 */
internal object ComposableSingletonsEventListScreenKt {

    /**
     * Its color is set explicitly to onSurfaceVariant, the same color as searchIcon's tint, so the
     * hint text and icon match.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Search here...",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * "Search" is the accessibility label, and the icon does not react to clicks. Any search
     * action belongs to the field that hosts it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Unlike searchIcon, this is tinted onPrimary, so it assumes a primary-colored container from
     * the caller.
     */
    internal val filterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = "Filter",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    /**
     * Passed as the content of createEventButton, so any change here also changes the floating
     * action button, whose containerColor is primary.
     */
    internal val createEventIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Create Event",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    // FAB that opens the create-event screen.
    internal val createEventButton: @Composable () -> Unit = {
        FloatingActionButton(
            onClick = {
                AppNavigator.Companion.shared().navigate("friendly/events/create", NavArgs())
            },
            modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.primary,
            content = createEventIcon
        )
    }
}
