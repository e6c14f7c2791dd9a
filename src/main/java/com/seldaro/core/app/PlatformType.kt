/*
 * Names platforms, including the broader Mobile and Desktop groups.
 */
package com.seldaro.core.app

enum class PlatformType {

    iOS,
    Android,
    Web,
    Windows,
    linux,
    Mac,
    Mobile,
    Desktop

}
