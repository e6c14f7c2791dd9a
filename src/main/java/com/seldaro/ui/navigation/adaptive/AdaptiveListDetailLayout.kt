/*
 * Shows a list pane and a detail pane according to the current window width. On windows at least
 * 840dp wide, both panes sit side by side in a Row, split by their weights and separated by a
 * divider. On narrower windows only one pane fills the space, and AnimatedContent slides between
 * them whenever showDetail changes. The caller owns showDetail and both pane contents, and the
 * layout keeps no state of its own.
 */
package com.seldaro.ui.navigation.adaptive

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * listWeight and detailWeight are relative shares of the Row width, so the defaults 0.4 and 0.6
 * give 40% and 60%; they are ignored on narrow windows.
 */
@Composable
fun AdaptiveListDetailLayout(
    showDetail: Boolean,
    listPane: @Composable () -> Unit,
    detailPane: @Composable () -> Unit,
    listWeight: Float = 0.4f,
    detailWeight: Float = 0.6f,
    modifier: Modifier = Modifier,
) {
    val adaptiveInfo = currentWindowAdaptiveInfo()
    // Side-by-side panes from 840dp window width upward
    val isExpanded =
        adaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(
            840,
        )

    if (isExpanded) {
        Row(
            modifier = modifier.fillMaxSize(),
        ) {
            // The caller's modifier goes only on the outer container, and each pane starts from a
            // fresh Modifier.
            Box(
                modifier =
                    Modifier
                        .weight(listWeight)
                        .fillMaxHeight(),
            ) {
                listPane()
            }

            VerticalDivider(
                modifier = Modifier.fillMaxHeight().width(DividerDefaults.Thickness),
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            Surface(
                modifier =
                    Modifier
                        .weight(detailWeight)
                        .fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // The surface keeps its weight share even with no detail, so the list width does
                // not jump when a detail opens.
                if (showDetail) {
                    detailPane()
                } else {
                    Box(modifier = Modifier.fillMaxSize())
                }
            }
        }
    } else {
        // The transition ignores direction, so returning to the list also slides the new content
        // in from the right.
        AnimatedContent(
            targetState = showDetail,
            modifier = modifier.fillMaxSize(),
            transitionSpec = {
                (slideInHorizontally { fullWidth -> fullWidth } + fadeIn()) togetherWith
                    (slideOutHorizontally { fullWidth -> -fullWidth } + fadeOut())
            },
            label = "list-detail-transition",
        ) { isDetailVisible ->
            if (isDetailVisible) {
                detailPane()
            } else {
                listPane()
            }
        }
    }
}
