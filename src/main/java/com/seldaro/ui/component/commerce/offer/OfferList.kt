/*
 * Scrolls a horizontal row of offer cards forward by one card each second. Bumping the timer state
 * after the delay restarts the LaunchedEffect keyed on it, and the remembered currentIndex carries
 * the next card position between runs.
 */
package com.seldaro.ui.component.commerce.offer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.productCategory.model.ProductCategory

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OfferList(
    offers: List<Offer>,
    onClick: (ProductCategory) -> Unit = {}
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var currentIndex by remember { mutableStateOf(0) }
    var timer by remember { mutableStateOf(0) }
    // Ticks once a second, scrolling to the next offer and wrapping back to the first.
    LaunchedEffect(timer) {
        if (offers.isNotEmpty()) {
            if (currentIndex < offers.size) {
                // Runs in the composition scope, not the effect, so restarting the effect does not
                // cancel an animation; the index advances only after the scroll ends.
                scope.launch {
                    listState.animateScrollToItem(currentIndex)
                    currentIndex++
                }
            } else {
                // With three offers, ticks scroll to 0, 1 and 2, then this tick only resets, and
                // the next scrolls back to 0.
                currentIndex = 0
            }
        }
        delay(1000)
        timer++
    }

    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = listState
    ) {
        items(offers, key = { it.id }) {
            OfferCard(it) {

            }
        }
    }
}
