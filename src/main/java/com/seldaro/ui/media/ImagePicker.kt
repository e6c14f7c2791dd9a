package com.seldaro.ui.media

/**
 * Image picking service registered in [com.seldaro.ui.di.uiModule]; screens pick images through
 * [MediaFilePickerView].
 */
class ImagePicker
