package com.seldaro.ai.viewmodel

/** The shape of an editable knob field. */
enum class FieldKind { INT, NUMBER, BOOL, CHOICE }
