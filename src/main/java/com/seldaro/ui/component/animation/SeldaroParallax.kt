/*
 * Maps scroll position to a vertical translation, with one overload each for ScrollState,
 * LazyListState and LazyGridState. Each overload remembers a derivedStateOf of offset times factor
 * and reads it inside graphicsLayer, so scrolling updates the layer. The lazy overloads yield
 * Float.MAX_VALUE once the first item leaves view, and the layer turns that into zero.
 */
package com.seldaro.ui.component.animation

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Parallax modifier for scrolling headers.
 * Shifts Y translation based on scroll state.
 */
@Composable
fun Modifier.seldaroParallax(
    scrollState: ScrollState,
    factor: Float = 0.4f,
): Modifier {
    // The state is rebuilt when the scroll state or factor changes. With value 200 px and factor
    // 0.4, the layer moves 80 px.
    val layerState = remember(scrollState, factor) {
        derivedStateOf { scrollState.value * factor }
    }
    return this.graphicsLayer { 
        translationY = layerState.value 
    }
}

@Composable
fun Modifier.seldaroParallax(
    listState: LazyListState,
    factor: Float = 0.4f,
): Modifier {
    val layerState = remember(listState, factor) {
        derivedStateOf {
            if (listState.firstVisibleItemIndex == 0) {
                listState.firstVisibleItemScrollOffset * factor
            } else {
                Float.MAX_VALUE // Item scrolled off
            }
        }
    }
    return this.graphicsLayer { 
        // Float.MAX_VALUE marks the first item as scrolled off, so the translation drops back to 0
        // instead of following the offset.
        translationY = if (layerState.value == Float.MAX_VALUE) 0f else layerState.value 
    }
}

@Composable
fun Modifier.seldaroParallax(
    gridState: LazyGridState,
    factor: Float = 0.4f,
): Modifier {
    val layerState = remember(gridState, factor) {
        derivedStateOf {
            if (gridState.firstVisibleItemIndex == 0) {
                gridState.firstVisibleItemScrollOffset * factor
            } else {
                Float.MAX_VALUE // Item scrolled off
            }
        }
    }
    return this.graphicsLayer { 
        translationY = if (layerState.value == Float.MAX_VALUE) 0f else layerState.value 
    }
}
