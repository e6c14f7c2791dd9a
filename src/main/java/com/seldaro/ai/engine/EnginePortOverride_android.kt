/*
 * Returns the seldaro.engine.port system property as an Int, or null if it is unset or not an
 * integer.
 */
package com.seldaro.ai.engine

fun getEnginePortOverride(): Int? =
    System.getProperty("seldaro.engine.port")?.toIntOrNull()
