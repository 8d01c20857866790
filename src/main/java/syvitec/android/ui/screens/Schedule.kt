/*
 * Renders the signed-in student's weekly class timetable for one academic year and semester.
 * ScheduleHeader shows the current term as a tappable label. Tapping it opens a dialog for picking
 * another year and semester, and the choice is handed to GlobalState.screenStack.swapTop as a new
 * Schedule screen. ScheduleContent waits on two cached SisStore lookups joined into one resource,
 * groups the classes by weekday, orders each day by start time and draws one Class card per class.
 * Tapping a card pushes a ScheduledClass screen onto the same stack.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

import soldafen.sis.AcademicYear
import soldafen.sis.ClassType
import soldafen.sis.ScheduledClass
import soldafen.sis.ScheduledWeeks
import soldafen.sis.Semester

import syvitec.android.SisStore
import syvitec.android.combine
import syvitec.android.ui.GlobalState
import syvitec.android.ui.LabeledRadioButton
import syvitec.android.ui.Screen
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.greyText
import syvitec.android.ui.primaryRedLight
import syvitec.android.ui.secondaryAmberLight
import syvitec.android.ui.smallPadding
import syvitec.android.ui.SyvitecIcons

@Composable
fun ScheduleHeader(year: AcademicYear, semester: Semester) {
    // The two-letter tag only feeds the header label below.
    val semesterString = when (semester) {
        Semester.Winter -> "WS"
        Semester.Summer -> "SS"
    }
    var showDialog by remember { mutableStateOf(false) }
    if (showDialog) {
        // These inputs are remembered inside the if-block, so Compose drops them when the dialog
        // closes and seeds them again from the current year and semester when it reopens.
        var yearIn by remember { mutableStateOf(year.startYear.toString()) }
        var semesterIn by remember { mutableStateOf(semester) }
        // Dismissing only hides the dialog; the screen changes only through OK.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    GlobalState.screenStack.swapTop(Screen.Schedule(AcademicYear(yearIn.toInt()), semesterIn))
                }, enabled = yearIn.toIntOrNull() != null) { Text("OK") }
            },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Any text is accepted here; OK stays disabled until the text parses as an
                    // Int, so the toInt() call in the confirm handler cannot throw.
                    TextField(
                        value = yearIn,
                        onValueChange = { yearIn = it },
                        label = { Text("Year") },
                    )
                    SpacerMedium()
                    // Equal weights give the Winter and Summer options half the row each.
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        LabeledRadioButton(
                            label = "Winter",
                            checked = semesterIn == Semester.Winter,
                            onClick = { semesterIn = Semester.Winter },
                            modifier = Modifier.weight(1f)
                        )
                        LabeledRadioButton(
                            label = "Summer",
                            checked = semesterIn == Semester.Summer,
                            onClick = { semesterIn = Semester.Summer },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            },
        )
    }
    Row(
        modifier = Modifier.clickable {
            showDialog = true
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The second year is the next year modulo 100, so startYear 2023 in Winter reads
        // "Schedule: WS 2023/24".
        Text("Schedule: $semesterString ${year.startYear}/${(year.startYear+1)%100}")
        Icon(SyvitecIcons.ArrowDropDown, "Choose semester and year")
    }
}

@Composable
fun ScheduleContent(year: AcademicYear, semester: Semester) {
    // The block runs only once both cached lookups are available; the destructuring below expects
    // the class list first and a map keyed by class id second.
    WithCachedResource(SisStore.getSelfScheduleCached(year, semester) combine SisStore.getSelfScheduleClassTypesCached(year, semester)) {
        val (classes, classTypes) = it
        val scroll = rememberScrollState()

        Column(modifier = Modifier.verticalScroll(scroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The range 1..7 matches DayOfWeek.of, where 1 is Monday and 7 is Sunday, so a class
            // with a weekday outside that range is never drawn.
            for (wday in 1..7) {
                // This filters the full list once for each day; sortedBy places classes with a
                // null startTime ahead of timed ones.
                val dayClasses = classes.filter { it.weekday == wday }.sortedBy { it.startTime } // Already 1 indexed weekdays
                // Days without classes get no heading at all.
                if (dayClasses.isEmpty()) {
                    continue
                }

                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The day name follows the device locale, for example "Monday" under English.
                    val localeDay = DayOfWeek.of(wday).getDisplayName(TextStyle.FULL, Locale.getDefault())
                    Text(localeDay, modifier = Modifier.padding(smallPadding).fillMaxWidth(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    for (cls in dayClasses) {
                        // A class with no entry in the type map is drawn as a Seminar, which gives
                        // it the amber background.
                        val type = classTypes[cls.id] ?: ClassType.Seminar
                        Class(year, semester, cls, type)
                    }
                }
            }
        }
    }
}

@Composable
fun Class(year: AcademicYear, semester: Semester, cls: ScheduledClass, type: ClassType) {
    val elevation = 4.dp
    // Only lectures get the red background; every other class type is amber.
    val background = if (type == ClassType.Lecture) primaryRedLight else secondaryAmberLight
    Card(
        modifier = Modifier.clickable {
            // This push stacks the detail screen on top, unlike the header, which swaps the top
            // screen.
            GlobalState.screenStack.push(Screen.ScheduledClass(year, semester, cls.subjectId, cls.id))
        }.fillMaxWidth().padding(smallPadding), backgroundColor = background, elevation = elevation
    ) {
        Column(modifier = Modifier.padding(smallPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The 5:1 weights give the subject name most of the row; a long name is cut to one
                // line with an ellipsis.
                Text(cls.subjectName, modifier = Modifier.weight(5f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(cls.startTime?.toString() ?: "", modifier = Modifier.weight(1f), color = greyText, textAlign = TextAlign.End)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(cls.room ?: "", modifier = Modifier.weight(1f), color = greyText)
                // AllWeeks maps to an empty string, so regular classes leave the middle column
                // blank.
                val weeks = when (cls.scheduledWeeks) {
                    ScheduledWeeks.AllWeeks -> ""
                    ScheduledWeeks.EvenWeeks -> "Even weeks"
                    ScheduledWeeks.OddWeeks -> "Odd weeks"
                    ScheduledWeeks.Irregular -> "Irregular"
                }
                Text(weeks, modifier = Modifier.weight(1f), color = greyText, textAlign = TextAlign.Center)
                val startTime = cls.startTime
                val duration = cls.duration
                // The end time is shown only when both start and duration are known; with either
                // missing, this row holds only the room and weeks texts.
                if (duration != null && startTime != null) {
                    Text(startTime.plus(duration).toString(), modifier = Modifier.weight(1f), color = greyText, textAlign = TextAlign.End)
                }
            }
        }
    }
}
