/*
 * Builds an assignment detail screen from two composables: a fixed title header and a scrolling
 * body. The body shows the assignment's name and ids, its points and deadlines, a "Hidden"
 * checkbox, and one card per post. The hidden flag is read from the database through
 * rememberRecomputable and read again after each checkbox write. Posts come from AssignmentStore
 * through WithCachedResource, which hands them to the lambda that builds the column.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import soldafen.Assignment
import syvitec.android.AssignmentStore
import syvitec.android.ui.GlobalState
import syvitec.android.ui.LabeledCheckbox
import syvitec.android.ui.LabeledValue
import syvitec.android.ui.FieldLabel
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.SpacerSmall
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.mediumPadding
import syvitec.android.ui.prettyDouble
import syvitec.android.ui.rememberRecomputable
import syvitec.android.ui.screenPadding
import syvitec.android.ui.typography

@Composable
fun AssignmentDetailHeader()
{
    Text("Assignment")
}

@Composable
fun AssignmentDetailContent(serviceId: Long, assignment: Assignment)
{
    // Both deadline dates and post timestamps use this short localized format; it is built again
    // each time the function recomposes.
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    // GlobalState.database must be set before this screen composes, or the !! throws; executeAsOne
    // expects exactly one row for this service and assignment pair.
    val isHidden = rememberRecomputable {
        GlobalState.database!!.assignmentVisibilityQueries.isHidden(serviceId, assignment.id)
            .executeAsOne()
    }
    WithCachedResource(AssignmentStore.getAssignmentPostsCached(serviceId, assignment.id)) { posts ->
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Only the header block gets screenPadding; the post cards below sit outside it and
            // use mediumPadding instead.
            Column(modifier = Modifier.padding(screenPadding)) {
                SpacerSmall()
                Text(text = assignment.name, style = typography.h1)
                Text(
                    text = "$serviceId / ${assignment.id}",
                    style = typography.subtitle1,
                )
                // When pointsGained is null, the whole labeled row is left out rather than shown
                // empty.
                if (assignment.pointsGained != null)
                    LabeledValue("Points gained", prettyDouble(assignment.pointsGained))
                // The Deadlines label appears only when there is at least one deadline; each
                // deadline then becomes one line of points followed by its formatted date.
                if (assignment.deadlines.isNotEmpty()) {
                    SpacerMedium()
                    FieldLabel("Deadlines")
                    assignment.deadlines.forEach {
                        val pts = prettyDouble(it.pointsMax)
                        val date = it.dateTime.format(formatter)
                        Text("$pts points, $date")
                    }
                }
                SpacerMedium()
                // Checking "Hidden" stores visibility 0, unchecking stores 1
                LabeledCheckbox(
                    "Hidden", isHidden.value,
                    {
                        GlobalState.database!!.assignmentVisibilityQueries.upsertVisibility(
                            serviceId,
                            assignment.id,
                            if (it) 0L else 1L
                        )
                        // The query runs again after the upsert, so the checkbox shows the value
                        // just stored rather than the one read when the screen first composed.
                        isHidden.recompute()
                    }
                )
            }
            posts.forEach {
                Card(modifier = Modifier.fillMaxWidth().padding(mediumPadding), elevation = 4.dp) {
                    Column(modifier = Modifier.padding(mediumPadding)) {
                        // The row is drawn when either field is present; a missing one becomes
                        // empty text, so SpaceBetween still keeps the author on the left and the
                        // date on the right.
                        if (it.author != null || it.postedOn != null) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(it.author ?: "", style = typography.subtitle1)
                                Text(
                                    it.postedOn?.format(formatter) ?: "",
                                    style = typography.subtitle1, textAlign = TextAlign.End
                                )
                            }
                            SpacerMedium()
                        }
                        Text(it.body)
                    }
                }
            }
        }
    }
}
