/*
 * Gives RetrieveWalletResponse an envelopeStatus that returns its status unchanged.
 */
package com.seldaro.core.feature.wallet.network

internal fun RetrieveWalletResponse.envelopeStatus(): String? = status
