package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

// Default content-type lambda: every item gets the same (null) content type.
val NullContentType: (KgEntity) -> Any? = { null }
