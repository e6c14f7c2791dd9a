/*
 * Provides fixed composable lambdas for the task list screen: a round floating button that opens
 * the create-task route, plus a search field's placeholder and icons. Each lambda is stored once
 * in an object property and reused on every recomposition. Colours are read from MaterialTheme
 * when it runs, so they follow the current theme.
 */
package com.seldaro.communication.task.ui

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

@Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming")
internal object ComposableSingletonsTaskListScreenKt {
    /**
     * Is tinted onPrimary to contrast with the primary container colour that createTaskButton
     * gives it.
     */
    internal val createTaskIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Create Task",
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }

    /**
     * On each click, the shared AppNavigator goes to the fixed create-task route with a
     * default-constructed NavArgs. createTaskIcon is only read when this lambda runs, after the
     * object is initialised, so the order of declaration does not matter.
     */
    internal val createTaskButton: @Composable () -> Unit =
        {
            FloatingActionButton(
                onClick = {
                    AppNavigator.shared().navigate("friendly/tasks/create", NavArgs())
                },
                modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary,
                content = createTaskIcon,
            )
        }

    /**
     * Sets no style, so the text uses whatever text style the composable around it provides, in
     * onSurfaceVariant.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        {
            Text(
                "Search here...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Uses onPrimary where searchIcon uses onSurfaceVariant, so it reads against a
     * primary-coloured background rather than the plain field.
     */
    internal val filterIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Tune,
                contentDescription = "Filter",
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
}
