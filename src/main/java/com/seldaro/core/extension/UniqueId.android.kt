/*
 * Produces record ids as random UUID strings.
 */
package com.seldaro.core.extension

import java.util.UUID

fun uniqueId(): String = UUID.randomUUID().toString()
