/*
 * Renders the detail view of the task currently selected in a TaskViewModel as a Compose screen.
 * Content collects selectedTask and draws nothing while it is null; otherwise it fills the screen
 * with a top bar, a scrolling LazyColumn of sections and a comment bar pinned below it. User
 * actions go back to the view model: the completion button calls markCompleted and each subtask
 * toggle calls toggleSubtask, both with the task id, and any new value the view model then emits
 * on selectedTask recomposes the screen. The task's comma-separated assignee and attachment
 * strings are split, trimmed and stripped of blanks before display.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ui.component.chat.ChatBox
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.communication.task.ui.component.SubtaskItem
import com.seldaro.communication.task.ui.component.TaskStatusBadge
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.card.StatusBadgeColors
import com.seldaro.ui.component.card.StatusBadge
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own; all data comes from the view model read in Content, and the comment
 * text lives in TaskCommentInputBar.
 */
class TaskDetailScreen {
    @Composable
    fun Content() {
        // The view model is obtained through rememberViewModel with a factory lambda, and the same
        // instance receives markCompleted and toggleSubtask below.
        val viewModel = rememberViewModel { TaskViewModel() }
        // collectAsState starts from the StateFlow's current value and recomposes on each
        // emission; the elvis return leaves Content without emitting anything, so while no task is
        // selected there is no top bar and no back button either.
        val task = viewModel.selectedTask.collectAsState().value ?: return

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Back goes through the shared AppNavigator's navigateBackSafe rather than a callback
            // passed in by the caller.
            SeldaroTopBar(
                title = "Task Detail",
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // weight(1f) gives the list only the height left after the top bar and the comment bar
            // are measured, so the bar stays at the bottom while the list scrolls above it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = SeldaroDesignSystem.spacing.md),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            ) {
                // Mark Completed button
                item {
                    // spacedBy only puts space between items, so this spacer is what separates the
                    // first item from the top bar.
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                    SeldaroButton(
                        text = "Mark Completed",
                        onClick = { viewModel.markCompleted(task.id) },
                    )
                }

                // Title
                item {
                    Text(
                        text = task.title,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }

                // Info grid: Assigned to, Assigned by, Due date
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Assigned to", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                            // The assignee string is treated as a list of avatar URLs: "a, ,b "
                            // becomes ["a", "b"], and an empty string splits to [""], which the
                            // filter removes, leaving an empty list.
                            AvatarGroup(avatarUrls = task.assignedTo.split(",").map { it.trim() }.filter { it.isNotEmpty() }, maxVisible = 3, avatarSize = SeldaroDesignSystem.spacing.xxxl)
                        }
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Assigned by", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(task.assignedBy, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurface)
                        }
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Due date", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(task.dueDate, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }

                // Status and Priority badges
                item {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
                    ) {
                        // Task Progress / Status
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Task Progress", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                            TaskStatusBadge(task.status)
                        }
                        // Priority
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Priority", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                            // The when is used as a value, so it must cover every TaskPriority
                            // case; adding a new priority means giving it a badge colour here
                            // before the code compiles.
                            val priorityColor = when (task.priority) {
                                TaskPriority.HIGH -> StatusBadgeColors.high
                                TaskPriority.MEDIUM -> StatusBadgeColors.medium
                                TaskPriority.LOW -> StatusBadgeColors.low
                            }
                            // The label is built from the priority's value string, e.g. "HIGH" is
                            // lowercased to "high" and then shown as "High".
                            StatusBadge(
                                text = task.priority.value.lowercase().replaceFirstChar { it.uppercase() },
                                color = priorityColor,
                            )
                        }
                    }
                }

                // Description
                item {
                    Text(
                        text = "Description",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = task.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }

                // Subtask card
                if (task.subtasks.isNotEmpty()) {
                    // This extra spacer adds sm on top of the list's md spacing, and like the card
                    // it only exists when there are subtasks, so no empty card is drawn.
                    item { Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm)) }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(SeldaroDesignSystem.shapes.medium)
                                .background(MaterialTheme.colorScheme.surfaceContainerLowest),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Subtasks are laid out in one lazy item inside a plain Column, so
                            // they are all composed together rather than lazily; each toggle pairs
                            // the task id with whatever value SubtaskItem hands to onToggle.
                            task.subtasks.forEach { s ->
                                SubtaskItem(subtask = s, onToggle = { viewModel.toggleSubtask(task.id, it) })
                            }
                        }
                    }
                }

                // Attachments
                if (task.attachments.isNotEmpty()) {
                    // The isNotEmpty check above runs on the raw string, so a value made only of
                    // commas and spaces still shows the heading and the Add tile with no
                    // attachment tiles.
                    item {
                        Text(
                            text = "Attachments",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                        // Split the same way as the assignees: "a.pdf, b.png" becomes ["a.pdf",
                        // "b.png"], and blank entries are dropped.
                        val attachList = task.attachments.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        // A horizontal LazyRow can sit inside an item of the vertical LazyColumn
                        // because their scroll directions differ.
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each key pairs the position with the name, so repeated names still
                            // get distinct keys, which Compose requires within one lazy list.
                            itemsIndexed(attachList, key = { index, name -> "$index/$name" }) { _, attachment ->
                                Column(
                                    modifier = Modifier
                                        .clip(SeldaroDesignSystem.shapes.medium)
                                        .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                                        .padding(
                                            vertical = SeldaroDesignSystem.spacing.sm,
                                            horizontal = SeldaroDesignSystem.spacing.md,
                                        ),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The name sits in its own Row, centred vertically, above the
                                    // size line.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = attachment,
                                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                            color = MaterialTheme.colorScheme.onSurface,
                                        )
                                    }
                                    Text(
                                        text = "2.3 MB",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            // Add button
                            item {
                                // The Add tile is appended as the last entry of the same LazyRow,
                                // so it scrolls along with the attachment tiles instead of staying
                                // fixed.
                                Column(
                                    modifier = Modifier
                                        .clip(SeldaroDesignSystem.shapes.medium)
                                        .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                                        .padding(
                                            vertical = SeldaroDesignSystem.spacing.sm,
                                            horizontal = SeldaroDesignSystem.spacing.md,
                                        )
                                        .clickable { },
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(text = "Add", color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }

                // Activity Feed
                item { Spacer(Modifier.height(SeldaroDesignSystem.spacing.md)) }
                item {
                    // Shows one fixed entry; when assignedBy is empty the actor falls back to
                    // "Someone", giving "Someone created this task · Today".
                    TaskActivityFeedItem(
                        actor = task.assignedBy.ifEmpty { "Someone" },
                        action = "created this task",
                        time = "Today",
                    )
                }
                // Adds sm of room after the feed, on top of the md spacing, before the list ends
                // above the comment bar.
                item { Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm)) }
            }

            // Comment input bar at the bottom
            TaskCommentInputBar(onSend = { })
        }
    }
}

/** One line of the task's activity, e.g. "Ana created this task · Today". */
@Composable
private fun TaskActivityFeedItem(actor: String, action: String, time: String) {
    // The Row adds no spacing between its children, so the gap between actor and action comes from
    // the leading space in the second Text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The actor is bold and in onSurface, setting it apart from the rest of the line, which
        // uses the lighter onSurfaceVariant colour.
        Text(
            text = actor,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The action and time are joined into one string with a middle dot, so both share one
        // style and wrap together.
        Text(
            text = " $action · $time",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Comment field pinned under the task; the text is cleared after [onSend]. */
@Composable
private fun TaskCommentInputBar(onSend: (String) -> Unit) {
    // remember keeps the field's TextFieldValue, including its selection, across recompositions of
    // this bar; it is not tied to the task, so text typed here stays when a different task is
    // selected.
    var text by remember { mutableStateOf(TextFieldValue("")) }
    // ChatBox is driven by this state: onChange writes each edit back, and without that the shown
    // text would never change; sending first hands the comment to onSend and only then resets the
    // field to empty.
    ChatBox(
        onSendChatClickListener = { comment ->
            onSend(comment)
            text = TextFieldValue("")
        },
        chatBoxValue = text,
        onChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
    )
}
