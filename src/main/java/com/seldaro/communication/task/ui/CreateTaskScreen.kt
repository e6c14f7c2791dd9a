/*
 * Renders a form for a new task and hands it to the task view model. Three text fields write into
 * remembered strings, and the button trims them and calls createTask with the preset priority and
 * no subtasks. The screen navigates back only when the result callback receives a non-null task,
 * so a null result leaves the form and its input in place.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class CreateTaskScreen {

    @Composable
    fun Content() {
        val model = rememberViewModel { TaskViewModel() }

        // Remembered state keeps typed text across recomposition; the values are read only when
        // the button is clicked.
        val titleState = remember { mutableStateOf("") }
        val descriptionState = remember { mutableStateOf("") }
        val dueDateState = remember { mutableStateOf("") }
        // Starts as MEDIUM's value and no control here changes it, so every create sends that
        // priority.
        val prioritySState = remember { mutableStateOf(TaskPriority.MEDIUM.value) }

        Column(modifier = Modifier.fillMaxSize()) {
            // Back only navigates away; nothing is submitted.
            SeldaroTopBar(title = "Create Task", onBack = { AppNavigator.shared().navigateBackSafe() })
            // Scrolls so the fields and button stay reachable when they exceed the screen height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                SeldaroTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    placeholder = "Task Title"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = descriptionState.value,
                    onValueChange = { descriptionState.value = it },
                    placeholder = "Description"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                // Free text, only trimmed before submit; nothing here parses or validates it.
                SeldaroTextField(
                    value = dueDateState.value,
                    onValueChange = { dueDateState.value = it },
                    placeholder = "Due Date (e.g. 22 May, 2025)"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))
                // The click lambda is remembered per model, but it reads each state's value when
                // invoked, so it submits the current text rather than the text from first
                // composition.
                SeldaroButton(
                    text = "Create Task",
                    onClick = remember(model) {{model.createTask(
                        title = titleState.value.trim(),
                        description = descriptionState.value.trim(),
                        dueDate = dueDateState.value.trim(),
                        priority = prioritySState.value,
                        subtasks = emptyList(),
                        onResult = { created -> if (created != null) AppNavigator.shared().navigateBackSafe() }
                    )}},
                )
                // Leaves room below the button at the end of the scroll.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}
