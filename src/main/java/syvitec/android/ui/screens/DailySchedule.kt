/*
 * Shows one week of the user's daily class schedule, Monday to Sunday, as day headings with a card
 * for each class. The header opens a date picker, and the confirmed day replaces the top screen
 * with a schedule for that day. dailyScheduleForDay picks a semester from the cached start dates
 * and combines that semester's daily schedule with its class types. The content loads this through
 * WithCachedResource, keeps the shown week's classes and groups them by day. Tapping a card pushes
 * a screen for that class.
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
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.android.material.datepicker.MaterialDatePicker

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import soldafen.sis.AcademicYear
import soldafen.sis.ClassType
import soldafen.sis.ScheduledClassDay
import soldafen.sis.Semester

import syvitec.android.SisStore
import syvitec.android.bind
import syvitec.android.combine
import syvitec.android.map
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.greyText
import syvitec.android.ui.primaryRedLight
import syvitec.android.ui.secondaryAmberLight
import syvitec.android.ui.smallPadding
import syvitec.android.ui.SyvitecIcons

@Composable
fun DailyScheduleHeader(dayInWeek: LocalDate) {
    // Step back to the Monday of the given week
    var weekStart = dayInWeek
    // Any day steps back to its week's Monday in at most six steps, so a Thursday steps back three
    // days and a Monday stays as it is.
    while (weekStart.dayOfWeek != DayOfWeek.MONDAY)
        weekStart = weekStart.minusDays(1)
    val picker = remember {
        // The selection is given in milliseconds at midnight UTC of the Monday, the form
        // MaterialDatePicker expects, so the preselected day does not shift with the device time
        // zone.
        val picker = MaterialDatePicker.Builder.datePicker().setSelection(weekStart.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli())
                .build()
        picker.addOnPositiveButtonClickListener {
            // The confirmed milliseconds are turned back into a date in UTC, matching the
            // selection, and the picked day goes to the new screen. The content then widens that
            // day to its week.
            GlobalState.screenStack.swapTop(
                Screen.DailySchedule(Instant.ofEpochMilli(it).atZone(ZoneId.of("UTC")).toLocalDate())
            )
        }
        picker
    }
    // The whole row is the tap target. Showing the picker needs the activity's fragment manager,
    // and the !! throws if GlobalState.activity is null.
    Row(Modifier.clickable { picker.show(GlobalState.activity!!.supportFragmentManager, "Pick a day") }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Daily Schedule")
        Icon(
            SyvitecIcons.ArrowDropDown,
            "Choose date",
        )
    }
}

@Composable
fun DailyScheduleClassCard(year: AcademicYear, semester: Semester, classTypes: Map<String, ClassType>, cls: ScheduledClassDay) {
    // Class types are looked up by class id, so a class missing from the map, or of any type other
    // than Lecture, gets the amber background.
    val backgroundColor = when (classTypes[cls.id]) {
        ClassType.Lecture -> primaryRedLight
        else -> secondaryAmberLight
    }
    val clickable = Modifier.clickable {
        GlobalState.screenStack.push(
            Screen.ScheduledClass(
                year, semester, cls.subjectId, cls.id
            )
        )
    }
    Card(
        backgroundColor = backgroundColor,
        elevation = 4.dp,
        modifier = clickable.fillMaxWidth().padding(smallPadding)
    ) {
        Column(
            modifier = Modifier.padding(smallPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The 5-to-1 weights give the subject name most of the row, cut to one line with
                // an ellipsis, while the start time stays visible.
                Text(cls.subjectName, Modifier.weight(5f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(cls.startTime.toString(), Modifier.weight(1f), textAlign = TextAlign.End, color = greyText)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(cls.room ?: "", Modifier.weight(1f), color = greyText)
                // The end time is the start plus the duration, so a 10:00 class lasting 90 minutes
                // shows 11:30.
                Text(cls.startTime.plus(cls.duration).toString(), Modifier.weight(1f), textAlign = TextAlign.End, color = greyText)
            }
        }
    }
}
fun dailyScheduleForDay(day: LocalDate) = SisStore.semesterStartDatesCached.bind {
    // The semester is the latest one that started on or before the given day, or the first one
    // for a day before them all
    val semesters = it.sortedBy { it.date }
    val semester = semesters.lastOrNull { it -> it.date.toLocalDate() <= day } ?: semesters.first()

    val year = semester.academicYear
    val semesterName = semester.semester

    (SisStore.getSelfDailyScheduleCached(year, semesterName) combine SisStore.getSelfScheduleClassTypesCached(year, semesterName)).map {
        Triple(year, semesterName, it)
    }
}
@Composable
fun DailyScheduleContent(dayInWeek: LocalDate) {
    var weekStart = dayInWeek
    while (weekStart.dayOfWeek != DayOfWeek.MONDAY)
        weekStart = weekStart.minusDays(1)

    // weekEnd is the following Monday, used as an exclusive bound, so the week runs from Monday
    // through Sunday.
    val weekEnd = LocalDateTime.of(weekStart, LocalTime.of(0, 0)).plus(Duration.ofDays(7)).toLocalDate()

    // The semester is the one in effect on the shown week's last day (Sunday), so a week that
    // starts a semester shows that semester.
    WithCachedResource(dailyScheduleForDay(weekEnd.minusDays(1))) { (
        year,
        semester,
        dataAndTypes
    ) ->
        val (data, classTypes) = dataAndTypes

        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Only classes on a day inside the week are kept, grouped by day, and the days are
            // sorted in ascending order. Within a day, classes keep their order from the loaded
            // data, because groupBy preserves it.
            data.filter { it.day >= weekStart && it.day < weekEnd }.groupBy { it.day }.toList().sortedBy { (day, _) -> day }.forEach { (day, classes) ->
                Text(day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), modifier = Modifier.padding(smallPadding).fillMaxWidth(), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                classes.forEach { DailyScheduleClassCard(year, semester, classTypes, it) }
            }
        }
    }
}
