package com.seldaro.ai.ui.screens

/**
 * Yields null for any item, so all items share one content type.
 */
private val DefaultContentType: (Any?) -> Any? = { null }
