/*
 * Declares ImportMode, an enum with exactly two values, COPY and REFERENCE.
 */
package com.seldaro.ai.engine.registry

enum class ImportMode { COPY, REFERENCE }
