/*
 * Draws a top bar for list screens: a primary-colored Material 3 NavigationBar with rounded top
 * corners and square bottom corners. The bar holds three weighted slots: a back arrow, a centered
 * bold title and an empty slot. Weights of 0.25, 0.5 and 0.25 keep the title centered on the bar's
 * midline, whatever the arrow's width. The back press is passed straight to DefaultBackArrow.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ui.component.DefaultBackArrow
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * List screen top navigation bar
 *
 * @param onBackPress on back press
 * @param title title of the screen
 * @param onClickAdd on add button (not used by the layout)
 */
@Composable
fun ListScreenTopNavBar(
    onBackPress: () -> Unit,
    title: String = "Title",
    onClickAdd: (() -> Unit)? = null
) {
    // The column takes all the height its parent allows and stacks the bar at its top-start, so
    // the bar sits at the top of that area and the rest stays empty.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The shadow comes before the clip in the chain, so the clip does not cut the shadow away.
        // The shadow uses the lg corner radius and the clip uses the smaller sm radius. Example:
        // in a 400dp-wide row, the three slots get 100dp, 200dp and 100dp.
        NavigationBar(
            modifier = Modifier
                .height(SeldaroDesignSystem.spacing.avatarMedium)
                .shadow(
                    elevation = SeldaroDesignSystem.spacing.md,
                    shape = RoundedCornerShape(
                        topStart = SeldaroDesignSystem.spacing.lg,
                        topEnd = SeldaroDesignSystem.spacing.lg,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .clip(
                    RoundedCornerShape(
                        topStart = SeldaroDesignSystem.spacing.sm,
                        topEnd = SeldaroDesignSystem.spacing.sm,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .background(MaterialTheme.colorScheme.primary),
            containerColor = MaterialTheme.colorScheme.primary
        ) {
            // Back arrow with proper touch target and spacing
            Box(
                modifier = Modifier
                    .weight(0.25f)
                    .width(SeldaroDesignSystem.spacing.minTouch)
            ) {
                // The arrow fills the left quarter-width slot and calls onBackPress when tapped.
                DefaultBackArrow(onBackPress)
            }

            // Title between the side slots
            Box(
                modifier = Modifier
                    .weight(0.5f)
                    .fillMaxWidth()
                    .padding(horizontal = SeldaroDesignSystem.spacing.minTouch / 2),
                contentAlignment = Alignment.Center
            ) {
                // The explicit Bold overrides the titleMedium weight. The text is onPrimary on the
                // primary container, and a long title wraps inside the half-width slot, which is
                // narrowed by minTouch/2 on each side.
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // Empty slot balancing the back arrow
            Box(
                modifier = Modifier
                    .weight(0.25f)
                    .width(SeldaroDesignSystem.spacing.minTouch)
            ) {
            }
        }
    }
}
