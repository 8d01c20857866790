/*
 * Renders a scrollable, height-capped list of checkboxes, one per assignment group, that switch
 * each group's visibility for one account and course. Each box is checked when its group is absent
 * from the hidden-groups list. A toggle writes the new visibility to the database and then
 * recomputes that list so the boxes redraw.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import soldafen.AssignmentGroup

import syvitec.android.ui.GlobalState
import syvitec.android.ui.LabeledCheckbox
import syvitec.android.ui.Recomputable
import syvitec.android.ui.SpacerSmall

internal class GroupCheckboxes(
    private val hiddenGroups: Recomputable<List<String>>,
    private val accountId: Long,
    private val courseId: String,
) {
    @Composable
    operator fun invoke(groups: List<AssignmentGroup>) {
        // Above 300 dp the column scrolls instead of growing.
        val maxHeight = 300.dp
        Box(
            modifier = Modifier.heightIn(max = maxHeight),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                for (group in groups) {
                    SpacerSmall()
                    // Groups without a name show a placeholder label but are stored and matched
                    // under the empty string, so all unnamed groups share one visibility setting.
                    val label = group.name ?: "Unnamed group"
                    // Checked means the group is visible, i.e. not in the hidden list
                    LabeledCheckbox(label, !hiddenGroups.value.contains(group.name ?: ""), { value ->
                        GlobalState.database!!.assignmentGroupVisibilityQueries.upsertVisibility(
                            accountId,
                            courseId,
                            group.name ?: "",
                            if (value) 1L else 0L
                        )
                        // Recompute after the write so the checked state reads the updated hidden
                        // list.
                        hiddenGroups.recompute()
                    })
                }
            }
        }
    }
}
