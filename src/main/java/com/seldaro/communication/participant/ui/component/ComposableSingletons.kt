/*
 * Keeps two composable lambdas as single shared instances: a small primary-colored "Invite" text
 * for row content, and a primary-tinted send icon described as "Message". Each lives in a private
 * var and is read through an internal getter that returns that same stored lambda.
 */
package com.seldaro.communication.participant.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {

    @Suppress("ktlint:standard:backing-property-naming")
    private var _inviteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Invite",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary
        )
    }


    @Suppress("ktlint:standard:backing-property-naming")
    private var _messageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Message",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Requires a RowScope receiver, so this label can only be invoked from inside row content.
     */
    internal val inviteLabel: @Composable RowScope.() -> Unit
        get() = _inviteLabel

    internal val messageIcon: @Composable () -> Unit
        get() = _messageIcon
}
