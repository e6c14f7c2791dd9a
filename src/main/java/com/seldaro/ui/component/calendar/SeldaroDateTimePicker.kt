/*
 * Shows date-and-time and time-only pickers as modal dialogs and hands the chosen value back
 * through a callback. Each public dialog keeps its own Compose state for the picked date, the
 * visible month and the raw hour, minute and AM/PM inputs. It passes that state down to private
 * composables that draw the shared dialog card, month header, year/month jump panel and time
 * fields, and their callbacks write back into that state. Nothing is emitted while the user edits;
 * only the confirm button runs a closure that reads the current state, clamps the typed text and
 * turns the 12-hour reading into a 24-hour time. Small pure helpers do the range checks, the clock
 * conversion and the preview formatting.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.button.SeldaroButtonVariant
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroIdentity
import com.seldaro.ui.theme.tokens.PrimitiveTokens
import kotlin.time.Clock
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.YearMonth
import kotlinx.datetime.todayIn

/**
 * A Material 3 date (+ optional time) picker built from design tokens.
 * Built on [SeldaroMonthCalendar] for the date grid.
 *
 * Renders inside a [Dialog] so it can be invoked from click handlers without
 * needing the caller to manage dialog plumbing. The [onPick] lambda receives
 * the resulting [LocalDateTime] (with `time = 12:00` when [showTime] is false).
 */
@Composable
fun SeldaroDateTimePickerDialog(
    onDismiss: () -> Unit,
    onPick: (LocalDateTime) -> Unit,
    initial: LocalDateTime? = null,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    showTime: Boolean = false,
    timeZone: TimeZone = TimeZone.UTC,
    title: String? = null,
    confirmLabel: String = "Done",
    cancelLabel: String = "Cancel",
    weekStartsOn: DayOfWeek = DayOfWeek.MONDAY,
) {
    // Today is recomputed only when timeZone changes; it serves as the starting date when initial
    // is null.
    val today = remember(timeZone) { Clock.System.todayIn(timeZone) }
    // This has no keys, so the starting date is fixed on first composition and later changes to
    // initial, minDate or maxDate do not move it. Because of the clamp, a start before minDate
    // opens on minDate and one after maxDate opens on maxDate.
    val initialDate = remember { clampToRange(initial?.date ?: today, minDate, maxDate) }
    // With no initial value the time fields start at 12:00, which shows as 12 PM.
    val initialTime = initial?.time ?: LocalTime(NOON_HOUR, 0)

    var pickedDate by remember { mutableStateOf(initialDate) }
    // The grid opens on the month of the clamped starting date, which is not necessarily the month
    // of initial.
    var visibleMonth by remember { mutableStateOf(YearMonth(initialDate.year, initialDate.month)) }
    // The header label toggles this flag; when it is true the month grid is swapped for the
    // year/month jump panel.
    var showMonthJump by remember { mutableStateOf(false) }
    var hourText by remember {
        // to12Hour maps 0 to 12, 13 to 1 and 23 to 11, so the field shows the 12-hour number while
        // pm below carries the half of the day.
        mutableStateOf(to12Hour(initialTime.hour).toString())
    }
    // Minutes are shown with two digits, so 5 becomes "05".
    var minuteText by remember { mutableStateOf(initialTime.minute.toString().padStart(2, '0')) }
    // Hours 12 to 23 start in PM and hours 0 to 11 start in AM.
    var pm by remember { mutableStateOf(initialTime.hour >= NOON_HOUR) }

    val resolvedTitle = title ?: if (showTime) {
        "Pick date & time"
    } else {
        "Pick a date"
    }

    // The closure is rebuilt only when its keys change, yet it still sees fresh input. hourText,
    // minuteText, pm and pickedDate are state-backed locals, read through their delegates at the
    // moment confirm is tapped.
    val emitPick = remember(initialTime, showTime, onPick) {
        {
            // Empty text gives null and falls back to the starting hour. Numbers out of range are
            // clamped, so "0" becomes 1 and "99" becomes 12.
            val hour12 = hourText.toIntOrNull()?.coerceIn(1, HOURS_ON_CLOCK) ?: to12Hour(initialTime.hour)
            // Minutes follow the same rule: empty text falls back to the starting minute and "75"
            // is clamped to 59.
            val minute = minuteText.toIntOrNull()?.coerceIn(0, MAX_MINUTE) ?: initialTime.minute
            // When time entry is hidden, the typed fields are ignored and the result always
            // carries 12:00. With time shown, hour "7" and PM give toHourOfDay(7, true) = 19.
            val finalTime = if (showTime) {
                LocalTime(toHourOfDay(hour12, pm), minute)
            } else {
                LocalTime(NOON_HOUR, 0)
            }
            // The shell's confirm button calls only this closure and not onDismiss, so closing the
            // dialog after a pick is left to the caller's onPick.
            onPick(LocalDateTime(pickedDate, finalTime))
        }
    }

    PickerDialogShell(
        title = resolvedTitle,
        confirmLabel = confirmLabel,
        cancelLabel = cancelLabel,
        onDismiss = onDismiss,
        onConfirm = emitPick,
    ) {
        // The content is kept as a lambda so it can be shown directly or inside AnimatedContent
        // below.
        val calendarBody: @Composable () -> Unit = {
            SeldaroMonthCalendar(
                month = visibleMonth,
                onMonthChange = { visibleMonth = it },
                selectedDate = pickedDate,
                onDateSelected = { candidate ->
                    if (isInRange(candidate, minDate, maxDate)) {
                        // Taps on days outside the window are dropped here, and those days are
                        // also disabled through isDateEnabled, so pickedDate stays within minDate
                        // and maxDate.
                        pickedDate = candidate
                    }
                },
                weekStartsOn = weekStartsOn,
                header = { month, onPrev, onNext ->
                    // Month header with a toggle into the year/month jump panel.
                    MonthJumpHeader(
                        month = month,
                        onPrev = onPrev,
                        onNext = onNext,
                        onToggleJump = { showMonthJump = !showMonthJump },
                    )
                },
                isDateEnabled = { isInRange(it, minDate, maxDate) },
            )
        }
        // Picking a month in the panel only moves the visible grid and closes the panel. The
        // picked date stays as it is until a day is tapped.
        val jumpPanelBody: @Composable () -> Unit = {
            YearMonthJumpPanel(
                month = visibleMonth,
                onPick = {
                    visibleMonth = it
                    showMonthJump = false
                },
            )
        }
        // With reduced motion the two bodies are swapped instantly; otherwise they cross-fade over
        // the design system's fast duration.
        if (SeldaroIdentity.reducedMotion) {
            if (showMonthJump) jumpPanelBody() else calendarBody()
        } else {
            val fadeMs = SeldaroDesignSystem.motion.durationFast
            // targetState is the panel flag, so each toggle fades the old body out while the new
            // one fades in.
            AnimatedContent(
                targetState = showMonthJump,
                transitionSpec = {
                    fadeIn(animationSpec = tween(fadeMs)) togetherWith
                        fadeOut(animationSpec = tween(fadeMs))
                },
            ) { jump ->
                if (jump) jumpPanelBody() else calendarBody()
            }
        }

        // The time fields appear only when showTime is true, which matches emitPick ignoring them
        // otherwise.
        if (showTime) {
            // Field edits keep only digits and at most two characters. Pasting "7:30pm" into the
            // hour field leaves "73", which emitPick later clamps to 12.
            TimeFieldsRow(
                hourText = hourText,
                minuteText = minuteText,
                isPm = pm,
                onHourChange = { hourText = it.filter(Char::isDigit).take(2) },
                onMinuteChange = { minuteText = it.filter(Char::isDigit).take(2) },
                onPmChange = { pm = it },
            )
        }

        // Small preview row of the picked date so the user can confirm before
        // tapping confirm.
        Text(
            text = formatPickedDate(pickedDate),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("common.datepicker.preview"),
        )
    }
}

/**
 * A time-only picker dialog. [initialHourOfDay] and [initialMinute] are clamped
 * into range; [onPick] receives the chosen hour-of-day (0–23) and minute.
 */
@Composable
fun SeldaroTimePickerDialog(
    initialHourOfDay: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onPick: (hourOfDay: Int, minute: Int) -> Unit,
    title: String = "Pick a time",
    confirmLabel: String = "Set time",
    cancelLabel: String = "Cancel",
) {
    // Inputs out of range are clamped before use, so 30 becomes 23 and -5 becomes 0.
    val startHour = initialHourOfDay.coerceIn(0, MAX_HOUR_OF_DAY)
    val startMinute = initialMinute.coerceIn(0, MAX_MINUTE)

    // For startHour 23, to12Hour gives 11 and pm below starts true, so the fields show 11 PM.
    var hourText by remember { mutableStateOf(to12Hour(startHour).toString()) }
    var minuteText by remember { mutableStateOf(startMinute.toString().padStart(2, '0')) }
    var pm by remember { mutableStateOf(startHour >= NOON_HOUR) }

    // As in the date-time dialog, the state-backed fields are read when confirm is tapped, so the
    // latest typed values are used even though the closure is cached.
    val emitPick = remember(startHour, startMinute, onPick) {
        {
            val hour12 = hourText.toIntOrNull()?.coerceIn(1, HOURS_ON_CLOCK) ?: to12Hour(startHour)
            val minute = minuteText.toIntOrNull()?.coerceIn(0, MAX_MINUTE) ?: startMinute
            // Hour "12" with AM gives hour-of-day 0, and "12" with PM gives 12. Empty minute text
            // falls back to startMinute.
            onPick(toHourOfDay(hour12, pm), minute)
        }
    }

    PickerDialogShell(
        title = title,
        confirmLabel = confirmLabel,
        cancelLabel = cancelLabel,
        onDismiss = onDismiss,
        onConfirm = emitPick,
    ) {
        TimeFieldsRow(
            hourText = hourText,
            minuteText = minuteText,
            isPm = pm,
            onHourChange = { hourText = it.filter(Char::isDigit).take(2) },
            onMinuteChange = { minuteText = it.filter(Char::isDigit).take(2) },
            onPmChange = { pm = it },
        )
    }
}

/**
 * Dialog shell — token-driven card on the surface color with shared elevation
 * and shape. Shared by [SeldaroDateTimePickerDialog] and
 * [SeldaroTimePickerDialog].
 */
@Composable
private fun PickerDialogShell(
    title: String,
    confirmLabel: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Both the dialog's own dismiss request (back press or a tap outside the card) and the cancel
    // button go to onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The width is capped at DIALOG_MAX_WIDTH, but the card may be narrower on small windows.
        Surface(
            shape = SeldaroDesignSystem.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = SeldaroDesignSystem.elevation.e4,
            modifier = Modifier.widthIn(max = DIALOG_MAX_WIDTH),
        ) {
            Column(
                modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Caller content sits between the title and the buttons and shares the column's md
                // spacing.
                content()
                Column(
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
                ) {
                    // Confirm uses the default button variant; cancel is a
                    // text button.
                    SeldaroButton(
                        text = confirmLabel,
                        onClick = onConfirm,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("common.datepicker.confirm"),
                    )
                    // Cancel reuses onDismiss, so there is no separate cancel callback.
                    SeldaroButton(
                        text = cancelLabel,
                        onClick = onDismiss,
                        variant = SeldaroButtonVariant.Text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("common.datepicker.cancel"),
                    )
                }
            }
        }
    }
}

/**
 * Month + year selector header. Prev/next buttons + a clickable label that
 * toggles a [YearMonthJumpPanel], letting the user jump years quickly.
 */
@Composable
private fun MonthJumpHeader(
    month: YearMonth,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToggleJump: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onPrev,
            modifier = Modifier.testTag("common.datepicker.prev"),
        ) {
            Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null)
        }
        // The whole label row is the toggle target. The padding sits inside the clip, so the click
        // area covers the padded region.
        Row(
            modifier = Modifier
                .clip(SeldaroDesignSystem.shapes.small)
                .clickable(onClick = onToggleJump)
                .padding(
                    horizontal = SeldaroDesignSystem.spacing.sm,
                    vertical = SeldaroDesignSystem.spacing.xxs,
                )
                .testTag("common.datepicker.header"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${monthDisplayName(month.month)} ${month.year}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = seldaroString("ui", "picker_choose_month_year"),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        IconButton(
            onClick = onNext,
            modifier = Modifier.testTag("common.datepicker.next"),
        ) {
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

private const val MONTH_GRID_COLUMNS = 4
private const val MONTH_GRID_ROWS = 3

/**
 * Styled month-jump panel: a year stepper + a 4×3 grid of month chips, built
 * from the same token-driven primitives as the rest of the picker.
 */
@Composable
private fun YearMonthJumpPanel(
    month: YearMonth,
    onPick: (YearMonth) -> Unit,
) {
    // The cursor is seeded from the visible month's year when the panel enters composition.
    // Stepping changes only this cursor, not visibleMonth, until a month is tapped.
    var yearCursor by remember { mutableIntStateOf(month.year) }
    Column(verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
        // Year stepper.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { yearCursor -= 1 },
                modifier = Modifier.testTag("common.datepicker.year.prev"),
            ) {
                Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            Text(
                text = yearCursor.toString(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            IconButton(
                onClick = { yearCursor += 1 },
                modifier = Modifier.testTag("common.datepicker.year.next"),
            ) {
                Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        // Month grid — 3 rows × 4 columns.
        val monthsList = Month.entries
        Column(verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxs)) {
            // MONTH_GRID_ROWS times MONTH_GRID_COLUMNS is 12, so the grid covers every Month entry
            // exactly once.
            for (row in 0 until MONTH_GRID_ROWS) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxs),
                ) {
                    for (col in 0 until MONTH_GRID_COLUMNS) {
                        // The index runs row by row: row 1, column 2 gives 1 * 4 + 2 = 6, the
                        // seventh entry of Month.entries.
                        val monthValue = monthsList[row * MONTH_GRID_COLUMNS + col]
                        // A chip is highlighted only when both its month and the stepped year
                        // match the visible month, so stepping to another year clears the
                        // highlight.
                        val isSelected = monthValue == month.month && yearCursor == month.year
                        // Chips show the first three characters of the display name; the full name
                        // plus the year goes into the accessibility description below.
                        val shortLabel = monthDisplayName(monthValue).take(3)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(SeldaroDesignSystem.shapes.small)
                                .background(
                                    if (isSelected) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.surfaceContainerHigh
                                    },
                                )
                                .clickable {
                                    // The tap uses the cursor year, so stepping two years back and
                                    // tapping a month moves the grid straight there.
                                    onPick(YearMonth(yearCursor, monthValue))
                                }
                                .padding(vertical = SeldaroDesignSystem.spacing.sm)
                                .semantics {
                                    contentDescription =
                                        "${monthDisplayName(monthValue)} $yearCursor"
                                    // The selected flag is set only on the highlighted chip, so
                                    // what a screen reader announces matches the colours.
                                    if (isSelected) selected = true
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = shortLabel,
                                style = MaterialTheme.typography.labelLarge,
                                color = if (isSelected) {
                                    MaterialTheme.colorScheme.onPrimary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hour : minute + AM/PM row. Hours are entered on a 12-hour clock; the raw
 * text is clamped when the pick is confirmed. Inputs carry semantic
 * descriptions for screen readers.
 */
@Composable
private fun TimeFieldsRow(
    hourText: String,
    minuteText: String,
    isPm: Boolean,
    onHourChange: (String) -> Unit,
    onMinuteChange: (String) -> Unit,
    onPmChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
    ) {
        // The visible label and the accessibility range text come from the "ui" string table and
        // are looked up on each composition.
        val hourLabel = seldaroString("ui", "picker_hour")
        val hourSpec = seldaroString("ui", "picker_hour_range")
        // The field shows the raw text as typed; validation and clamping happen only in the
        // dialogs' confirm closures.
        OutlinedTextField(
            value = hourText,
            onValueChange = onHourChange,
            singleLine = true,
            label = { Text(hourLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .width(TIME_FIELD_WIDTH)
                .testTag("common.datepicker.hour")
                .semantics { contentDescription = hourSpec },
        )
        Text(
            text = ":",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val minuteLabel = seldaroString("ui", "picker_minute")
        val minuteSpec = seldaroString("ui", "picker_minute_range")
        OutlinedTextField(
            value = minuteText,
            onValueChange = onMinuteChange,
            singleLine = true,
            label = { Text(minuteLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .width(TIME_FIELD_WIDTH)
                .testTag("common.datepicker.minute")
                .semantics { contentDescription = minuteSpec },
        )
        // This is a two-segment toggle: AM maps to false and PM to true, and tapping either
        // segment just reports its value.
        Row(
            modifier = Modifier
                .clip(SeldaroDesignSystem.shapes.small)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .testTag("common.datepicker.ampm"),
        ) {
            // Exactly one segment is selected at a time, because isSelected compares each
            // segment's value with isPm.
            listOf(false to "AM", true to "PM").forEach { (value, label) ->
                val isSelected = isPm == value
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(SeldaroDesignSystem.shapes.small)
                        .background(
                            if (isSelected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                Color.Transparent
                            },
                        )
                        .clickable { onPmChange(value) }
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.sm,
                            vertical = SeldaroDesignSystem.spacing.xs,
                        )
                        .semantics {
                            contentDescription = label
                            if (isSelected) selected = true
                        },
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Pure: clamp [date] into the allowed [minDate]/[maxDate] window. */
internal fun clampToRange(
    date: LocalDate,
    minDate: LocalDate?,
    maxDate: LocalDate?,
): LocalDate {
    // A null bound leaves that side open. The lower bound is tested first, and with both bounds
    // null the date comes back unchanged.
    if (minDate != null && date < minDate) return minDate
    if (maxDate != null && date > maxDate) return maxDate
    return date
}

/** Pure: whether [date] falls inside the inclusive [minDate]/[maxDate] window. */
internal fun isInRange(
    date: LocalDate,
    minDate: LocalDate?,
    maxDate: LocalDate?,
): Boolean {
    // Both ends are inclusive: a date equal to minDate or maxDate passes, and a null bound accepts
    // everything on its side.
    if (minDate != null && date < minDate) return false
    if (maxDate != null && date > maxDate) return false
    return true
}

/** Pure: human-readable single-line preview of a [date]. */
internal fun formatPickedDate(date: LocalDate): String {
    // The weekday comes from weekdayShortName, and the month is the first three characters of
    // monthDisplayName.
    val day = weekdayShortName(date.dayOfWeek)
    val month = monthDisplayName(date.month).take(3)
    // The day of month is not zero-padded, so day 3 prints as "3". The pattern is weekday, comma,
    // day, short month, then year.
    return "$day, ${date.day} $month ${date.year}"
}

/** Pure: map a 24-hour hour-of-day to the 12-hour display number (0–23 → 1–12). */
internal fun to12Hour(hourOfDay: Int): Int = ((hourOfDay + 11) % HOURS_ON_CLOCK) + 1

/** Pure: combine a 12-hour clock reading with an AM/PM flag into a 0–23 hour-of-day. */
public fun toHourOfDay(hour12: Int, isPm: Boolean): Int = when {
    // Hour 12 is the special case: 12 AM is midnight, hour 0, and 12 PM stays 12. Other PM hours
    // add 12, so 5 PM is 17, while AM hours 1 to 11 pass through unchanged.
    hour12 == NOON_HOUR && !isPm -> 0
    hour12 == NOON_HOUR && isPm -> NOON_HOUR
    isPm -> hour12 + NOON_HOUR
    else -> hour12
}

/** Pure: English short label for a [DayOfWeek]. */
public fun weekdayShortName(day: DayOfWeek): String = when (day) {
    // These are fixed English labels that do not depend on locale.
    DayOfWeek.MONDAY -> "Mon"
    DayOfWeek.TUESDAY -> "Tue"
    DayOfWeek.WEDNESDAY -> "Wed"
    DayOfWeek.THURSDAY -> "Thu"
    DayOfWeek.FRIDAY -> "Fri"
    DayOfWeek.SATURDAY -> "Sat"
    DayOfWeek.SUNDAY -> "Sun"
}

/**
 * This serves as the default hour, the AM/PM threshold and the offset added for PM hours.
 */
private const val NOON_HOUR = 12

/**
 * This is the upper clamp for typed hours and the modulus in to12Hour.
 */
private const val HOURS_ON_CLOCK = 12

/**
 * This is the upper clamp for both typed and initial minutes.
 */
private const val MAX_MINUTE = 59

/**
 * This is the upper clamp for the initial hour in the time-only dialog.
 */
private const val MAX_HOUR_OF_DAY = 23

/**
 * The maximum card width is built from primitive spacing tokens, so it follows any change to those
 * tokens.
 */
private val DIALOG_MAX_WIDTH: Dp = PrimitiveTokens.space160 + PrimitiveTokens.space160 + PrimitiveTokens.space80

/**
 * The hour and minute fields share this width, which is sized from primitive spacing tokens.
 */
private val TIME_FIELD_WIDTH: Dp = PrimitiveTokens.space80 + PrimitiveTokens.space8
