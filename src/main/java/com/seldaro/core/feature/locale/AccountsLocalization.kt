/*
 * Holds account, language and logout text as one serializable data class, with an English default
 * for every string.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, decoding data that omits a key keeps the English default for
 * that string.
 */
@Serializable
data class AccountsLocalization(
    val accountsTitle: String = "Account",
    val name: String = "Name",
    val namePlaceholder: String = "Your Full Name",
    val contact: String = "Contact",
    val address: String = "address",
    val language: String = "Language",
    val languageTitle: String = "Language",
    val totalLanguage: String = "Total Language",
    val logout: String = "Logout",
    val logoutAlertTitle: String = "Successfully,",
    val logoutAlertMessage: String = "Logged Out",
)
