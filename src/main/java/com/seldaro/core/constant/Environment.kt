/*
 * Server environments that SeldaroConfig.setup switches between, each carrying a string value.
 */
package com.seldaro.core.constant

enum class Environment(val value: String) {
    dev("dev"),
    qa(""),
    prod("prod");
}
