/*
 * Holds the prebuilt composable lambdas that the contact support screen passes as slot content:
 * the top bar, field icons and labels, the sent-message text, an OK label and a business-hours
 * block. Each is a val on this object, so callers reuse the same lambda instance on every
 * recomposition instead of creating a new one. The top bar is built from other entries here:
 * topBar uses topBarTitle and backButton, and backButton uses backArrowIcon. Visible text comes
 * from seldaroString keys in the "ui" group rather than literals, except the back icon's
 * description.
 */
package com.seldaro.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.Subject
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Members are internal, so only this module can use them, and none holds state beyond the lambda
 * itself.
 */
object ComposableSingletonsContactSupportScreenKt {
    /**
     * This is the only icon here whose contentDescription is a non-empty literal, "Back". It
     * becomes the content of the back button.
     */
    internal val backArrowIcon: @Composable (() -> Unit) = { ->
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val subjectIcon: @Composable (() -> Unit) = { ->
        Icon(imageVector = Icons.AutoMirrored.Filled.Subject, contentDescription = "")
    }

    internal val messageIcon: @Composable (() -> Unit) = { ->
        Icon(imageVector = Icons.AutoMirrored.Filled.Message, contentDescription = "")
    }

    /**
     * Labels are looked up through seldaroString each time the lambda composes, not stored in this
     * object.
     */
    internal val topBarTitle: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "contact_support"), fontWeight = FontWeight.Bold)
    }

    /**
     * The click handler fetches AppNavigator.shared() each time it is tapped rather than capturing
     * a navigator when the lambda is created, and then calls navigateBackSafe on it.
     */
    internal val backButton: @Composable (() -> Unit) = { ->
        IconButton(onClick = { AppNavigator.shared().navigateBackSafe() }, content = backArrowIcon)
    }

    /**
     * The opt-in is needed because Material 3 marks TopAppBar as experimental. The container
     * colour is read from MaterialTheme during composition, so the bar follows the current colour
     * scheme's surface.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val topBar: @Composable (() -> Unit) = { ->
        TopAppBar(title = topBarTitle, navigationIcon = backButton, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface))
    }

    internal val personIcon: @Composable (() -> Unit) = { ->
        Icon(imageVector = Icons.Default.Person, contentDescription = "")
    }

    internal val emailIcon: @Composable (() -> Unit) = { ->
        Icon(imageVector = Icons.Default.Email, contentDescription = "")
    }

    internal val messageSentText: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "message_sent_successfully_we_ll_get_back_to_you"))
    }

    /**
     * This lambda has a RowScope receiver, unlike the other labels, so it fits slots such as a
     * Material 3 button's content, which runs inside a row.
     */
    internal val okButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(seldaroString("ui", "ok"))
    }

    internal val nameLabel: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "your_name"))
    }

    internal val emailLabel: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "email_address"))
    }

    internal val subjectLabel: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "subject"))
    }

    internal val messageLabel: @Composable (() -> Unit) = { ->
        Text(seldaroString("ui", "message"))
    }

    // Business hours card content
    internal val businessHoursCard: @Composable (ColumnScope.() -> Unit) = {
        Column(modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg), verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm), horizontalAlignment = Alignment.Start) {
            // The clock icon and heading share one row with md spacing. Vertical centering keeps
            // the primary-tinted icon level with the titleMedium text.
            Row(horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md), verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.AccessTime, contentDescription = "", tint = MaterialTheme.colorScheme.primary)
                Text(seldaroString("ui", "business_hours"), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            }
            // The three schedule lines are fixed keys in weekday, Saturday, Sunday order, all
            // styled bodyMedium in onSurfaceVariant. Changing the hours means editing the
            // localized strings, not this code.
            Text(seldaroString("ui", "monday_friday_9_00_am_6_00_pm"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(seldaroString("ui", "saturday_10_00_am_4_00_pm"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(seldaroString("ui", "sunday_closed"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
