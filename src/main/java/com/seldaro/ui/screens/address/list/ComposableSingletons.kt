/*
 * Holds composable lambdas for the address list screen as shared singleton values, so callers
 * reuse the same instances. The top bar lambda nests the title and back button lambdas, and the
 * back button invokes the arrow icon lambda. The add and empty-state icons are separate and used
 * on their own. Back navigation goes through the shared navigator's navigateBackSafe.
 */
package com.seldaro.ui.screens.address.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

object ComposableSingletonsAddressListScreenKt {
    /**
     * Content descriptions here are fixed English strings, unlike the title, which is localized.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    internal val backButton: @Composable () -> Unit = {
        IconButton(onClick = remember { { AppNavigator.shared().navigateBackSafe() } }) {
            ComposableSingletonsAddressListScreenKt.backArrowIcon.invoke()
        }
    }

    internal val topBarTitle: @Composable () -> Unit = {
        Text(AppLocalization().localization().address.addressTitle, fontWeight = FontWeight.Bold)
    }

    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = ComposableSingletonsAddressListScreenKt.topBarTitle,
            navigationIcon = ComposableSingletonsAddressListScreenKt.backButton,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
        )
    }

    internal val addAddressIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "Add Address")
    }

    internal val emptyStateIcon: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = "No Addresses",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.massive),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
