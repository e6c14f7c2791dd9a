package com.seldaro.core.network.socket

/** No-op handler for incoming text frames. */
private val CONFIRMED_DISCONNECT: suspend (String) -> Unit = { }
