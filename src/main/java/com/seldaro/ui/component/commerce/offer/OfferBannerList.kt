/*
 * Shows offer banners in a horizontal lazy row that scrolls itself one banner per second. A
 * counter bumped after each one-second delay restarts the effect, and each restart either animates
 * to the current index or wraps it to zero.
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

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.feature.productCategory.model.ProductCategory

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OfferBannerList(
    banners: List<OfferBanner>,
    onClick: (ProductCategory) -> Unit = {},
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var currentIndex by remember {
        mutableStateOf(0)
    }
    // Changing this value relaunches the effect below, so the loop runs as a chain of one-shot
    // effects.
    var timer by remember {
        mutableStateOf(0)
    }
    // Each timer tick scrolls to the next banner and wraps back to the first after the last one.
    LaunchedEffect(key1 = timer) {
        if (banners.isNotEmpty()) {
            if (currentIndex < banners.size) {
                scope.launch {
                    listState.animateScrollToItem(currentIndex)
                    currentIndex++
                }
            } else {
                // A reset tick doesn't scroll: with three banners, ticks scroll to 0, 1 and 2,
                // then one tick only resets, and the next scrolls to 0.
                currentIndex = 0
            }
        }
        delay(1000)
        timer++
    }
    LazyRow(modifier = Modifier.fillMaxWidth(), state = listState) {
        // Keys must be unique, so banners sharing an id break the row.
        items(items = banners, key = { it.id }) {
            OfferBannerCard(it) {}
        }
    }
}
