/*
 * Renders the assignments screen: a header with a hidden-assignment toggle and a grouping menu,
 * and a body listing assignments by account, by course, or as one list ordered by deadline. Both
 * header controls replace the top of GlobalState.screenStack with a new Screen.Assignments, so
 * grouping and showHidden are carried by the screen value rather than by local state. The body
 * reads hidden assignments, visible course mappings and group visibility from
 * GlobalState.database, and gets courses and assignment groups through AssignmentStore's cached
 * values. Account and course rows expand on click and have a Reload button that passes an
 * invalidate flag to the cache call.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Segment
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import soldafen.Assignment
import soldafen.AssignmentGroup
import soldafen.Course

import syvitec.android.AccountService
import syvitec.android.AssignmentStore
import syvitec.android.combineCachedValuePtrList
import syvitec.android.bind
import syvitec.android.map
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.WithResource
import syvitec.android.ui.WithResourceKeyed
import syvitec.android.ui.SpacerSmall
import syvitec.android.ui.prettyDouble
import syvitec.android.ui.screenPadding
import syvitec.android.ui.smallPadding
import syvitec.android.ui.mediumPadding
import syvitec.android.ui.greyText
import syvitec.android.ui.greyBg
import syvitec.android.ui.secondaryVariantAmber
import syvitec.android.ui.secondaryAmber
import syvitec.android.ui.black
import syvitec.android.ui.typography
import syvitec.android.ui.SyvitecIcons

/**
 * Header row with the title on the left and two actions on the right. It takes the current
 * grouping and showHidden so each action can rebuild the screen with one of them changed and the
 * other kept.
 */
@Composable
fun AssignmentsHeader(grouping: Screen.Assignments.Grouping, showHidden: Boolean) {
    // Local to this header, so the menu's open state is lost whenever the screen is swapped.
    val menuShown = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Assignments")

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The icon shows the current mode: an open eye while hidden assignments are shown, a
            // crossed-out eye otherwise. Both branches toggle showHidden the same way.
            if (showHidden) {
                Icon(
                    imageVector = SyvitecIcons.Visibility,
                    contentDescription = "Showing hidden assignments",
                    modifier = Modifier
                        .clickable {
                            // swapTop rather than push, so toggling does not pile up Assignments
                            // screens on the back stack.
                            GlobalState.screenStack.swapTop(
                                Screen.Assignments(
                                    grouping = grouping,
                                    showHidden = !showHidden
                                )
                            )
                        }
                        .padding(14.dp)
                )
            } else {
                Icon(
                    imageVector = SyvitecIcons.VisibilityOff,
                    contentDescription = "Not showing hidden assignments",
                    modifier = Modifier
                        .clickable {
                            GlobalState.screenStack.swapTop(
                                Screen.Assignments(
                                    grouping = grouping,
                                    showHidden = !showHidden
                                )
                            )
                        }
                        .padding(14.dp)
                )
            }

            // The Box anchors the DropdownMenu to the grouping icon.
            Box(contentAlignment = Alignment.TopStart) {
                Icon(
                    imageVector = SyvitecIcons.Segment,
                    contentDescription = "Change grouping",
                    modifier = Modifier
                        .clickable { menuShown.value = !menuShown.value }
                        .padding(14.dp)
                )

                DropdownMenu(
                    expanded = menuShown.value,
                    onDismissRequest = { menuShown.value = false }
                ) {
                    // Each item swaps in the chosen grouping, keeps showHidden, and closes the
                    // menu itself, because selecting an item does not call onDismissRequest.
                    DropdownMenuItem(onClick = {
                        GlobalState.screenStack.swapTop(
                            Screen.Assignments(
                                grouping = Screen.Assignments.Grouping.ByService,
                                showHidden = showHidden
                            )
                        )
                        menuShown.value = false
                    }) {
                        Text("Group by account")
                    }

                    DropdownMenuItem(onClick = {
                        GlobalState.screenStack.swapTop(
                            Screen.Assignments(
                                grouping = Screen.Assignments.Grouping.ByCourse,
                                showHidden = showHidden
                            )
                        )
                        menuShown.value = false
                    }) {
                        Text("Group by course")
                    }

                    DropdownMenuItem(onClick = {
                        GlobalState.screenStack.swapTop(
                            Screen.Assignments(
                                grouping = Screen.Assignments.Grouping.All,
                                showHidden = showHidden
                            )
                        )
                        menuShown.value = false
                    }) {
                        Text("All together")
                    }
                }
            }
        }
    }
}

/**
 * Body of the screen. It loads the hidden-assignment map once, then builds one of three layouts
 * for the grouping. In every layout an empty hidden list is passed down when showHidden is set.
 */
@Composable
fun AssignmentsContent(grouping: Screen.Assignments.Grouping, showHidden: Boolean) {
    // Built once per composition: rows from hiddenAssignments are grouped into accountId to
    // assignment ids. For example, rows (1,"a"), (1,"b") and (2,"c") give {1=[a,b], 2=[c]}.
    val hidden = remember {
        GlobalState.database!!.assignmentVisibilityQueries
            .hiddenAssignments()
            .executeAsList()
            .groupBy { it.accountId }
            .map { (accountId, hidden) ->
                Pair(accountId, hidden.map { it.assignmentId })
            }
            .toMap()
    }

    // Accounts with no hidden rows get an empty list, so callers never have to handle null.
    fun hiddenByAccount(serviceId: Long): List<String> {
        return hidden.getOrDefault(serviceId, emptyList())
    }

    when (grouping) {
        Screen.Assignments.Grouping.ByService -> {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One collapsible AssignmentService per account key in
                // GlobalState.assignmentServices, in that map's key order.
                for (serviceId: Long in GlobalState.assignmentServices.keys) {
                    AssignmentService(serviceId, if (showHidden) emptyList() else hiddenByAccount(serviceId))
                }
            }
        }

        Screen.Assignments.Grouping.ByCourse -> {
            // Pairs of (accountId, courseId) for courses marked visible. Only courses whose exact
            // pair is in this list are rendered.
            val visibleCourses = remember {
                GlobalState.database!!.assignmentCourseMappingsQueries
                    .visibleCourses { accountId, courseId -> Pair(accountId, courseId) }
                    .executeAsList()
            }

            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One cached value per account, each mapped to (serviceId, course list) so the
                // account id is kept after the values are combined.
                val courses = GlobalState.assignmentServices.keys.map { serviceId ->
                    AssignmentStore
                        .getCoursesCached(serviceId)
                        .map { Pair(serviceId, it) }
                }

                // The combined value yields the pairs in account order. Course rows then follow
                // account order and, within an account, the order from getCoursesCached.
                WithCachedResource(combineCachedValuePtrList(courses)) { courses ->
                    for ((serviceId, courses) in courses) {
                        for (course in
                        courses.filter { visibleCourses.contains(Pair(serviceId, it.id)) }) {
                            AssignmentCourse(serviceId, course, if (showHidden) emptyList() else hiddenByAccount(serviceId))
                        }
                    }
                }
            }
        }

        Screen.Assignments.Grouping.All -> {
            val visibleCourses = remember {
                GlobalState.database!!.assignmentCourseMappingsQueries
                    .visibleCourses { accountId, courseId -> Pair(accountId, courseId) }
                    .executeAsList()
            }

            // Two-level cache chain per account: bind waits for the course list, then combines one
            // getAssignmentsCached value per course into a list of Triple(serviceId, courseId,
            // groups). The result is a list of such lists, one per account.
            val assignments = GlobalState.assignmentServices.keys.map { serviceId ->
                AssignmentStore
                    .getCoursesCached(serviceId)
                    .bind { courses ->
                        combineCachedValuePtrList(
                            courses
                                .map { course ->
                                    AssignmentStore
                                        .getAssignmentsCached(serviceId, course.id)
                                        .map { Triple(serviceId, course.id, it) }
                                }
                        )
                    }
            }

            // referenceTime is taken once per run of this block, so every assignment's distance is
            // measured from the same instant.
            WithCachedResource(combineCachedValuePtrList(assignments)) { courseAssignments ->
                val referenceTime = LocalDateTime.now()

                // Flattens the per-account lists, drops courses not in visibleCourses and groups
                // named in hiddenGroups for that account and course, and keeps (serviceId,
                // assignment) pairs. The hiddenGroups query runs once for each group checked.
                // sortedBy ranks by the smallest absolute gap to any deadline, past or future. At
                // 10:00, deadlines at 09:00 and 13:00 give 1h, which sorts before a single
                // deadline at 11:30 (1h30). An assignment with no deadlines gets null, and
                // Kotlin's sortedBy puts nulls first.
                val assignments =
                    courseAssignments
                        .flatten()
                        .filter { visibleCourses.contains(Pair(it.first, it.second)) }
                        .flatMap { courseAssignments ->
                            courseAssignments
                                .third
                                // Groups hidden in the course mapping are left out, as in the other groupings.
                                .filter { (it.name ?: "") !in GlobalState.database!!.assignmentGroupVisibilityQueries
                                    .hiddenGroups(courseAssignments.first, courseAssignments.second).executeAsList() }
                                .map { assignmentGroup ->
                                    Pair(courseAssignments.first, assignmentGroup)
                                }
                        }
                        .flatMap { groupAssignments ->
                            groupAssignments
                                .second
                                .assignments
                                .map { assignment ->
                                    Pair(groupAssignments.first, assignment)
                                }
                        }
                        .sortedBy { (_, assignment) ->
                            // Closest deadline to the current time first
                            assignment
                                .deadlines
                                .map { Duration.between(referenceTime, it.dateTime).abs() }
                                .minOrNull()
                        }

                // Lazy rather than scrolling Column, since this grouping can list every assignment
                // of every account at once.
                LazyColumn(
                    contentPadding = screenPadding,
                ) {
                    // The hidden check uses the full hidden map, not a showHidden-filtered list,
                    // so hidden items can still be detected and faded.
                    items(assignments) { (serviceId, assignment) ->
                        val isHidden = hiddenByAccount(serviceId).contains(assignment.id)
                        // When hidden assignments are not shown, the item still exists but emits
                        // nothing. When they are shown, hidden ones are drawn at half opacity.
                        if (showHidden || !isHidden) {
                            AssignmentCard(serviceId, assignment, isHidden)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collapsible account row. When expanded, it lists the account's visible courses as
 * AssignmentCourse rows and passes hiddenIds down unchanged.
 */
@Composable
fun AssignmentService(serviceId: Long, hiddenIds: List<String>) {
    // executeAsOne expects exactly one account row for serviceId. The row is read once and gives
    // the heading's name.
    val creds = remember {
        GlobalState.database!!.accountQueries
            .selectById(serviceId)
            .executeAsOne()
    }

    // rememberSaveable keeps the expanded state across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a pending reload request does not survive recreation.
    var invalidate by remember { mutableStateOf(false) }

    // The GenericShape is only a line along the bottom edge, so the border draws a single grey
    // rule under the row.
    Row(
        modifier = Modifier
            .clickable { expanded = !expanded }
            .fillMaxWidth()
            .border(1.dp, greyText, GenericShape { size, _ ->
                moveTo(0f, size.height)
                lineTo(size.width, size.height)
            })
            .background(greyBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the service's display name plus the account id when the account has no
            // name.
            Text(
                creds.name ?: "${AccountService.valueOf(creds.service).displayName()} (ID $serviceId)",
                modifier = Modifier.padding(start = 14.dp),
                style = typography.h2,
            )

            Icon(
                imageVector = if (expanded) SyvitecIcons.KeyboardArrowUp else SyvitecIcons.KeyboardArrowDown,
                contentDescription = if (expanded) "Collapse" else "Expand",
                modifier = Modifier.padding(14.dp)
            )
        }

        // Sets invalidate; the expanded content below reads it on its next load.
        Icon(
            imageVector = SyvitecIcons.Refresh,
            contentDescription = "Reload",
            modifier = Modifier
                .clickable { invalidate = true }
                .padding(14.dp)
        )
    }

    if (expanded) {
        // Loaded only the first time the account is expanded in a composition, and then reused.
        val visibleCourses = remember {
            GlobalState.database!!.assignmentCourseMappingsQueries
                .visibleCourses { accountId, courseId -> Pair(accountId, courseId) }
                .executeAsList()
        }

        // Passes the current invalidate flag to the cached course lookup, then clears the flag, so
        // only one load after a Reload press sees true.
        val getCourses = {
            val courses = AssignmentStore.getCoursesCached(serviceId)(invalidate).value
            if (invalidate) {
                invalidate = false
            }
            courses
        }

        // invalidate is also given as the key, so changing it makes WithResourceKeyed treat the
        // load as a new one.
        WithResourceKeyed(getCourses, invalidate) { courseMaybe ->
            for (course in courseMaybe.filter { visibleCourses.contains(Pair(serviceId, it.id)) }) {
                AssignmentCourse(serviceId, course, hiddenIds)
            }
        }
    }
}

/**
 * Collapsible course row. When expanded, it lists the course's assignment groups and applies the
 * given hiddenIds to each group.
 */
@Composable
fun AssignmentCourse(serviceId: Long, course: Course, hiddenIds: List<String>) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Unlike the account row, the reload flag here is saveable, so a pending reload survives
    // recreation.
    var invalidate by rememberSaveable { mutableStateOf(false) }

    // Amber background with a single darker rule along the bottom edge, drawn the same way as the
    // account row.
    Row(modifier = Modifier
        .clickable { expanded = !expanded }
        .fillMaxWidth()
        .border(1.dp, secondaryVariantAmber, GenericShape { size, _ ->
            moveTo(0f, size.height)
            lineTo(size.width, size.height)
        })
        .background(secondaryAmber),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // With weights 4 and 2, the title takes two thirds of the row width and the icons the
        // rest.
        Text(course.name,
            modifier = Modifier
                .padding(start = 24.dp)
                .weight(4f),
            color = black,
            style = typography.h3
        )

        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(2f)
        ) {
            Icon(
                imageVector = if (expanded) SyvitecIcons.KeyboardArrowUp else SyvitecIcons.KeyboardArrowDown,
                contentDescription = if (expanded) "Collapse" else "Expand",
                modifier = Modifier.padding(start = 14.dp)
            )
            Icon(
                imageVector = SyvitecIcons.Refresh,
                contentDescription = "Reload",
                modifier = Modifier
                    .clickable { invalidate = true }
                    .padding(14.dp)
            )
        }
    }

    // Assignment groups are fetched only while the course is expanded.
    if (expanded) {
        // Same one-shot reload handling as getCourses: the flag is passed to getAssignmentsCached,
        // then reset.
        val assignmentGroups = {
            val groups = AssignmentStore.getAssignmentsCached(serviceId, course.id)(invalidate).value
            if (invalidate) {
                invalidate = false
            }
            groups
        }

        WithResourceKeyed(assignmentGroups, invalidate) { assignmentGroups ->
            Column(
                modifier = Modifier
                    .padding(screenPadding)
                    .padding(bottom = mediumPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                for (assignmentGroup in assignmentGroups) {
                    AssignmentGroup(serviceId, course.id, assignmentGroup, hiddenIds)
                }
            }
        }
    }
}

/**
 * One group inside an expanded course: a name heading and cards for its assignments, unless the
 * group is marked hidden for this account and course.
 */
@Composable
fun AssignmentGroup(
    serviceId: Long,
    courseId: String,
    assignmentGroup: AssignmentGroup,
    hiddenIds: List<String>,
) {
    // A group is hidden only when a visibility row exists and its value is 0. No row means
    // visible. A null group name is looked up as the empty string. The row is read once per
    // composition.
    val hidden = remember {
        GlobalState.database!!.assignmentGroupVisibilityQueries
            .visibilityForGroup(serviceId, courseId, assignmentGroup.name ?: "")
            .executeAsOneOrNull()
            .let { it != null && it == 0L }
    }
    // The early return comes before SpacerSmall, so a hidden group leaves no gap.
    if (hidden) {
        return
    }

    SpacerSmall()

    // Groups without a name get no heading, but their assignments are still listed.
    assignmentGroup.name?.let {
        Text(
            it,
            modifier = Modifier
                .padding(smallPadding)
                .fillMaxWidth(),
            style = typography.h3,
        )
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // hiddenIds is empty while the eye icon shows hidden assignments.
        for (assignment in
        assignmentGroup.assignments.filter { !hiddenIds.contains(it.id) }) {
            // Never faded.
            AssignmentCard(serviceId, assignment, false)
        }
    }
}

/**
 * Clickable card for one assignment, showing its name, a points summary and its latest deadline.
 * faded lowers opacity to half.
 */
@Composable
fun AssignmentCard(serviceId: Long, assignment: Assignment, faded: Boolean) {
    Card(
        modifier = Modifier
            .clickable {
                // push rather than swapTop, so back returns to this list.
                GlobalState.screenStack.push(
                    Screen.AssignmentDetail(serviceId, assignment)
                )
            }
            .fillMaxWidth()
            .padding(top = smallPadding, bottom = smallPadding)
            .alpha(if (faded) 0.5f else 1f),
        elevation = 4.dp,
    ) {
        Column(
            modifier = Modifier.padding(smallPadding)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The highest pointsMax across all deadlines, or null when there are no deadlines.
                val maxPoints = assignment
                    .deadlines
                    .map { it.pointsMax }
                    .maxOrNull()
                val maxPointsPretty = maxPoints?.let { prettyDouble(it) } ?: ""

                // When nothing is gained yet but a maximum exists, "0" is shown, so the summary
                // reads like "0/10" rather than "/10".
                val pointsGained = assignment.pointsGained
                val pointsGainedPretty = pointsGained?.let { prettyDouble(it) }
                    ?: if (maxPointsPretty.isNotEmpty()) "0" else ""

                Text(assignment.name,
                    modifier = Modifier.weight(5f),
                )
                // Blank only when both sides are empty. Points gained with no deadlines still give
                // a trailing slash, such as "7/".
                Text(if (pointsGainedPretty.isEmpty() && maxPointsPretty.isEmpty()) "" else "$pointsGainedPretty/$maxPointsPretty",
                    modifier = Modifier.weight(1f),
                    style = typography.subtitle1,
                )
            }

            // The latest deadline is shown in the locale's short date-time style. No line is drawn
            // when there are no deadlines.
            assignment.deadlines.map { it.dateTime }.maxOrNull()?.let {
                Text("Deadline: ${it.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))}",
                    style = typography.subtitle1,
                )
            }
        }
    }
}
