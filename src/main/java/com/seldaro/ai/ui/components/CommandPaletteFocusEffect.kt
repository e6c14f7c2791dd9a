/*
 * Requests keyboard focus through the given focus requester whenever the palette is visible.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.focus.FocusRequester

fun commandPaletteFocusEffect(visible: Boolean, focusRequester: FocusRequester) { if (visible) focusRequester.requestFocus() }
