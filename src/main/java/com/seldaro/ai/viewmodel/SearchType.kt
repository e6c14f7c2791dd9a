package com.seldaro.ai.viewmodel

/** How a search matches the query. */
enum class SearchType { TEXT, SYMBOLS }
