package com.seldaro.ui.component

/**
 * Central list of stable test tags applied by shared UI-kit components.
 *
 * Tags use hierarchical, namespaced names (e.g. `common.datepicker.year.prev`) to avoid collisions.
 */

object CommonTestTags {
    /* Loaders / empty states / errors */
    const val LOADER = "common.loader"
    /**
     * Test code matches these strings, so renaming a value breaks those tests even though every
     * caller still compiles.
     */
    const val EMPTY_STATE_TITLE = "common.empty.title"
    const val EMPTY_STATE_CTA = "common.empty.cta"
    const val ERROR_BANNER = "common.error.banner"

    /* TopBar / nav */
    const val TOP_BAR_TITLE = "common.topbar.title"
    const val TOP_BAR_BACK = "common.topbar.back"

    /* Date / time picker */
    const val DATE_PICKER_HEADER = "common.datepicker.header"
    /**
     * The month arrows sit directly under "datepicker" while the year arrows sit under
     * "datepicker.year", so the two sets stay distinct.
     */
    const val DATE_PICKER_PREV_MONTH = "common.datepicker.prev"
    const val DATE_PICKER_NEXT_MONTH = "common.datepicker.next"
    const val DATE_PICKER_YEAR_PREV = "common.datepicker.year.prev"
    const val DATE_PICKER_YEAR_NEXT = "common.datepicker.year.next"
    /**
     * The hour, minute and AM/PM controls share the date picker namespace.
     */
    const val DATE_PICKER_HOUR = "common.datepicker.hour"
    const val DATE_PICKER_MINUTE = "common.datepicker.minute"
    const val DATE_PICKER_AMPM = "common.datepicker.ampm"
    const val DATE_PICKER_PREVIEW = "common.datepicker.preview"
    const val DATE_PICKER_CANCEL = "common.datepicker.cancel"
    const val DATE_PICKER_CONFIRM = "common.datepicker.confirm"

    /* Confirm dialog */
    const val CONFIRM_DIALOG_POSITIVE = "common.confirm.positive"
    const val CONFIRM_DIALOG_NEGATIVE = "common.confirm.negative"
}
