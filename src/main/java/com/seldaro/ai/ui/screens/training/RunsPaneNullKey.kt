package com.seldaro.ai.ui.screens.training

/** Default content type for the runs list: none. */
private val RunsPaneNullKey: ((Any?) -> Any?) = { null }
