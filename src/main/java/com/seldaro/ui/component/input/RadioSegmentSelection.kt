/*
 * Declares RadioSegmentSelection, a class with no members, fields or state.
 */
package com.seldaro.ui.component.input

class RadioSegmentSelection {
}
