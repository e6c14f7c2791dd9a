/*
 * Writes each reported message into the shared Compose state it was built with, replacing any
 * earlier value.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

internal class FireErrorSetter(private val fireErrorState: MutableState<String>) : (String) -> Unit {
    override fun invoke(message: String) {
        fireErrorState.value = message
    }
}
