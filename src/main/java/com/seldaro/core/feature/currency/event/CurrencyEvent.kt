/*
 * Holds the currency API base path and action suffixes to follow its trailing slash, plus a
 * retrieve key.
 */
package com.seldaro.core.feature.currency.event

object CurrencyEvent {
    const val api = "/api/currency/"
    const val list = "list"
    const val create = "create"
    const val update = "update"
    const val delete = "delete"
    const val setup = "setup"
    const val find = "find"

    /**
     * This one is uppercase, unlike the lowercase action suffixes above.
     */
    const val retrieve = "RETRIEVE_CURRENCY"
}
