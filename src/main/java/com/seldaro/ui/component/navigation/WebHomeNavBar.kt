/*
 * Draws the top bar of the web home page. It has an empty logo box, a row of three text links and
 * a fixed-width "Get Started" button. "Register", "Login" and the button each call
 * showAuthContainer on the same AuthViewModel. "Pricing" has no click handler. The bar's height
 * comes from the avatarMedium spacing token rather than a dp literal.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Takes no parameters. The only state it uses is the view model created inside it, so callers
 * cannot supply their own click actions.
 */
@Composable
fun WebHomeNavBar() {
    // The factory lambda builds the AuthViewModel passed to rememberViewModel. All three auth
    // triggers below call this one instance.
    val viewModel = rememberViewModel { AuthViewModel() }
    // The nav row uses weight(1f), so it takes all width left after the logo box and the 200dp
    // button are measured. That leaves no free space for Arrangement.Center to distribute. For
    // example, in a 1200dp bar with a zero-width logo box, the links row gets 1000dp and the
    // button sits at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.avatarMedium)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // logo
        Box(
            modifier = Modifier
                .wrapContentHeight()
                .wrapContentWidth()
                .padding(bottom = SeldaroDesignSystem.spacing.sm)
        ) {
        }

        // nav items
        Row(
            modifier = Modifier
                .wrapContentWidth()
                .weight(1f),
        ) {
            // item 1
            Text(
                "Pricing",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(
                    start = SeldaroDesignSystem.spacing.xl,
                    bottom = SeldaroDesignSystem.spacing.sm
                ),
            )
            // item 2
            Text(
                "Register",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .padding(
                        start = SeldaroDesignSystem.spacing.xl,
                        bottom = SeldaroDesignSystem.spacing.sm
                    ).clickable { viewModel.showAuthContainer() }
            )
            // item 3
            Text(
                "Login",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .padding(
                        start = SeldaroDesignSystem.spacing.xl,
                        bottom = SeldaroDesignSystem.spacing.sm
                    ).clickable { viewModel.showAuthContainer() }
            )
        }

        // get started
        Box(
            modifier = Modifier
                .wrapContentHeight()
                .width(200.dp)
                .padding(
                    top = SeldaroDesignSystem.spacing.md,
                    bottom = SeldaroDesignSystem.spacing.md,
                )
        ) {
            // The surrounding Box fixes the width at 200dp and adds top and bottom md padding. The
            // click does the same thing as Register and Login.
            SeldaroButton(
                text = "Get Started",
                onClick = { viewModel.showAuthContainer() },
            )
        }
    }
}
