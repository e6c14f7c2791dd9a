/*
 * Immutable title-and-route pair, with value equality and copy from the data class.
 */
package com.seldaro.ui.screens.about

data class LegalLink(
    val title: String,
    val route: String
)
