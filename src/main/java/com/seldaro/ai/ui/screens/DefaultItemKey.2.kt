package com.seldaro.ai.ui.screens

/**
 * Yields null for any item, so no custom key is given.
 */
private val DefaultItemKey: (Any?) -> Any? = { null }
