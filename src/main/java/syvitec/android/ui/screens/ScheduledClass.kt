/*
 * Shows the details of one scheduled class. The content first loads the subject, then uses `bind`
 * to chain that result into the cached lookup of the class details for the subject's faculty. Each
 * returned detail is drawn as its own card in a scrolling column. The header only shows the given
 * id.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.format.TextStyle
import java.util.Locale

import soldafen.sis.AcademicYear
import soldafen.sis.ScheduledClassDetail
import soldafen.sis.ScheduledWeeks
import soldafen.sis.Semester

import syvitec.android.SisStore
import syvitec.android.bind
import syvitec.android.ui.FieldLabel
import syvitec.android.ui.LabeledValue
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.SpacerSmall
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.mediumPadding
import syvitec.android.ui.typography

@Composable
fun ScheduledClassHeader(scheduledClassId: String) {
    Text("Scheduled Class $scheduledClassId")
}

@Composable
fun ScheduledClassContent(year: AcademicYear, semester: Semester, subjectId: String, scheduledClassId: String) {
    // The subject is loaded first, since its faculty is needed to look up the scheduled class
    val scheduledClass = SisStore.getSubjectCached(subjectId)
        .bind { SisStore.getScheduledClassDetailsCached(
            year,
            semester,
            it.faculty.id,
            scheduledClassId
        ) }
    // The lambda receives the loaded details. Each entry becomes one card, in the order returned,
    // so an empty result leaves the column blank.
    WithCachedResource(scheduledClass) { details ->
        Column(Modifier.verticalScroll(rememberScrollState())) {
            details.forEach { ScheduledClass(it) }
        }
    }
}

@Composable
fun ScheduledClass(schClass: ScheduledClassDetail) {
    // Fields are laid out top to bottom in a fixed order: subject id, type, schedule, weekday,
    // start time, room, then teachers.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(mediumPadding),
        elevation = 4.dp
    ) {
        Column(
            Modifier.padding(mediumPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(schClass.subId, style = typography.h2)
            LabeledValue("Type", schClass.type.toString())
            LabeledValue(
                "Scheduled", when(schClass.scheduledWeeks) {
                    ScheduledWeeks.AllWeeks -> "weekly"
                    ScheduledWeeks.EvenWeeks -> "all even weeks"
                    ScheduledWeeks.OddWeeks -> "all odd weeks"
                    ScheduledWeeks.Irregular -> "irregularly"
                }
            )
            LabeledValue("Weekday",
                schClass.weekday.getDisplayName(TextStyle.FULL, Locale.getDefault())
            )
            LabeledValue("Starting at", schClass.startTime.toString())
            LabeledValue("Room", schClass.room)
            SpacerMedium()
            FieldLabel("Teachers")
            // Each teacher's name is followed by a small spacer; an empty list shows only the
            // label.
            for (teacher in schClass.teachers) {
                Text(teacher.name)
                SpacerSmall()
            }
        }
    }
}
