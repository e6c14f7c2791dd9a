/*
 * Mutable holder for an app name and tagline, both starting empty.
 */
package com.seldaro.core.di

class BrandingBuilder {
    var appName: String = ""
    var tagline: String = ""
}
