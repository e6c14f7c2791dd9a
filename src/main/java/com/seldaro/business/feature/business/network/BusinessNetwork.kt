package com.seldaro.business.feature.business.network

/**
 * Private to BusinessNetwork.kt, so code in other files cannot use it.
 */
private const val SUCCESS = "SUCCESS"
