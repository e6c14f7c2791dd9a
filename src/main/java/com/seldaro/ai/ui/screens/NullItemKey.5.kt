package com.seldaro.ai.ui.screens

// Default content type for lazy list items: no content type.
@Suppress("unused")
private fun contentTypeOf(item: Any?): Any? = null
