package com.seldaro.ai.training

/** Whether a code is an error or a warning. */
enum class CodeSeverity { ERROR, WARNING }
