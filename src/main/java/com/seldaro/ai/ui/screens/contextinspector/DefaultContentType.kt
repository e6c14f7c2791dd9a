package com.seldaro.ai.ui.screens.contextinspector

/** No per-item content type by default. */
internal val DefaultContentType: ((Any) -> Any?) = { _: Any -> null }
