/*
 * Draws a fixed-height, clickable card for one EmployeeWithUser. The top panel holds the photo
 * next to the name and email, a dotted divider follows, and a bottom strip shows the phone number
 * and job type. Tapping anywhere on the Surface passes the same EmployeeWithUser back through
 * onClick, so a list can handle selection without tracking extra state. Everything is drawn from
 * the passed object and theme tokens, and nothing is kept between recompositions. Most insets use
 * the SeldaroDesignSystem sm token on start, top and end, with zero at the bottom.
 */
package com.seldaro.ui.component.workforce

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.ui.component.image.ImageView
import com.seldaro.ui.component.visual.DottedLine
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * onClick defaults to a no-op, so the card can be shown read-only; when set, it receives the exact
 * employeeWithUser this card was built from.
 */
@Composable
fun EmployeeCard(employeeWithUser: EmployeeWithUser,onClick: (EmployeeWithUser) -> Unit = {})
{
    // The card is fixed at 124dp and has no bottom padding, so cards stacked in a column are
    // spaced only by each card's top inset. The panel, divider and contact strip must all fit
    // inside that height.
    Surface(
        modifier = Modifier
            .height(124.dp)
            .padding(start = SeldaroDesignSystem.spacing.sm,top= SeldaroDesignSystem.spacing.sm,end= SeldaroDesignSystem.spacing.sm,bottom = 0.dp),
        shape = SeldaroDesignSystem.shapes.large,
        shadowElevation = SeldaroDesignSystem.spacing.xs,
        onClick = {onClick(employeeWithUser)},
        color = MaterialTheme.colorScheme.surfaceContainerLowest
    ) {
        // Fills the card and stacks its three sections top-down. Its own start, top and end
        // padding adds a second sm inset inside the Surface edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(start = SeldaroDesignSystem.spacing.sm,top= SeldaroDesignSystem.spacing.sm,end= SeldaroDesignSystem.spacing.sm,bottom = 0.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The panel is fixed at 68dp, and its top padding is taken from that height, so the
            // photo box and the text column share what is left.
            Row(
                modifier = Modifier
                    .height(68.dp)
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                        shape = SeldaroDesignSystem.shapes.small
                    )
                    .padding(start = SeldaroDesignSystem.spacing.sm,top= SeldaroDesignSystem.spacing.sm,end= SeldaroDesignSystem.spacing.sm,bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The 57dp size includes this Box's own padding, so the image gets 57dp minus sm
                // on each side and on top. With an 8dp sm, for example, the image area would be
                // 41dp wide and 49dp tall.
                Box(
                    modifier = Modifier
                        .size(57.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                            shape = SeldaroDesignSystem.shapes.small
                        )
                        .padding(start = SeldaroDesignSystem.spacing.sm,top= SeldaroDesignSystem.spacing.sm,end= SeldaroDesignSystem.spacing.sm,bottom = 0.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // ImageView receives the employee's user id and business id rather than an
                    // image source, so it decides what to load from those two keys.
                    ImageView(
                        employeeWithUser.employee.employeeUserId,
                        employeeWithUser.employee.businessId)
                }
                // This is the only weighted child in the panel row, so it takes all the width left
                // after the 57dp photo box, whatever the 0.5f value is.
                Column(
                    modifier = Modifier
                        .weight(0.5f)
                        .fillMaxHeight()
                        .padding(start= SeldaroDesignSystem.spacing.sm),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The row height is set by the sectionGap token, and it caps the 85dp height
                    // that the Text below asks for, so the name shows at most sectionGap tall.
                    Row(
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.sectionGap),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A single line with an ellipsis keeps a long name from spreading into the
                        // email row beneath it.
                        Text(
                            text = employeeWithUser.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(85.dp),
                            textAlign = TextAlign.Start,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The row height equals the email icon's size, so the icon and text sit side
                    // by side without growing the panel.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(SeldaroDesignSystem.spacing.xxl),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The top padding sits inside the xxl size, so the drawn glyph shrinks by
                        // xxs and sits slightly lower, in line with the text baseline.
                        Icon(
                            Icons.Default.Email,
                            contentDescription = "Email",
                            modifier = Modifier
                                .size(SeldaroDesignSystem.spacing.xxl)
                                .padding(top = SeldaroDesignSystem.spacing.xxs),
                            tint = MaterialTheme.colorScheme.outline
                        )
                        // maxLines = 2 with an ellipsis bounds long addresses, but the fixed xl
                        // height also limits how much of the text can show.
                        Text(
                            text = employeeWithUser.email,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(SeldaroDesignSystem.spacing.xl),
                            textAlign = TextAlign.Start,
                            color= MaterialTheme.colorScheme.outline,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            DottedLine()
            // This strip is fixed at xxl height and holds one inner row that does the horizontal
            // layout.
            Row(
                modifier = Modifier
                    .height(SeldaroDesignSystem.spacing.xxl),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The inner row is the only weighted child of the strip, so it takes the full
                // width. fillMaxSize adds nothing here beyond the fixed height and full width
                // already set.
                Row(
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.xxl)
                        .weight(0.5f)
                        .fillMaxWidth()
                        .fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Phone,
                        contentDescription = "Phone",
                        modifier = Modifier
                            .size(SeldaroDesignSystem.spacing.xxl)
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        tint = MaterialTheme.colorScheme.outline
                    )
                    // The dial code and mobile number are joined with no separator, so "+1" and
                    // "5550100" display as "+15550100". Its weight(1f) splits the space left after
                    // the two icons equally with the job-type text.
                    Text(
                        text = employeeWithUser.dialCode+
                                employeeWithUser.mobile,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .weight(1f)
                            .wrapContentHeight(),
                        textAlign = TextAlign.Start,
                        color= MaterialTheme.colorScheme.outline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Because the phone text before it is weighted, this icon starts partway
                    // across the strip, right after the phone number's half of the free width.
                    Icon(
                        Icons.Default.BusinessCenter,
                        contentDescription = "JobType",
                        modifier = Modifier
                            .size(SeldaroDesignSystem.spacing.xxl)
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        tint = MaterialTheme.colorScheme.outline
                    )
                    // The job type name gets the other equal share of the leftover width and is
                    // cut to one line with an ellipsis if it is longer.
                    Text(
                        text = employeeWithUser.jobTypeName,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .weight(1f)
                            .wrapContentHeight(),
                        textAlign = TextAlign.Start,
                        maxLines = 1,
                        color= MaterialTheme.colorScheme.outline,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
