/*
 * Renders the settings for assignment service accounts: a header whose menu starts a new account
 * for one of three services, a list of saved accounts that opens or deletes each one, and a
 * per-account course list where each course can be shown or hidden, bound to a subject and have
 * its groups filtered. Lists come from recomputable values, and handlers write to
 * GlobalState.database and then call recompute so the shown data is read again. Navigation pushes
 * Screen entries onto GlobalState.screenStack. GlobalState.database must be set before these run,
 * since every access uses !! and throws otherwise.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.AccountService
import syvitec.android.AssignmentStore
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Recomputable
import syvitec.android.ui.Screen
import syvitec.android.ui.black
import syvitec.android.ui.greyText
import syvitec.android.ui.largePadding
import syvitec.android.ui.mediumPadding
import syvitec.android.ui.rememberRecomputable
import syvitec.android.ui.screenPadding
import syvitec.android.ui.tinyPadding
import syvitec.android.ui.typography
import syvitec.android.ui.SyvitecIcons
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.SpacerMedium

@Composable
fun SettingsAssignmentAccountsHeader() {
    // Held with remember rather than rememberSaveable, so an open menu closes again after a
    // configuration change.
    var menuShown by remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Assignment Services")
        Box(contentAlignment = Alignment.TopStart) {
            // The click toggles, so a second tap on the icon closes the menu; tapping outside
            // closes it through onDismissRequest.
            Icon(SyvitecIcons.Add, contentDescription = "Add service", modifier =
            Modifier.clickable(onClick = { menuShown = !menuShown })
                    .padding(14.dp))

            DropdownMenu(expanded = menuShown, onDismissRequest = { menuShown = false }) {
                addServiceMenuContent()
            }
        }
    }

}

@Composable
fun SettingsAssignmentAccountsContent() {
    Column {
        // The same recomputable is handed to deleteAccount together with the credentials being
        // removed.
        val accounts = rememberRecomputable(SelectAssignmentAccounts)

        for (creds in accounts.value) {
            Row(modifier = Modifier
                .clickable {
                    // The stored service string is matched against each enum's toString(); a value
                    // matching none of the three throws. The account id is passed so the screen
                    // edits that account, while the add menu passes null.
                    val screen = when (creds.service) {
                        AccountService.PostalOwl.toString() -> Screen.SettingsPostalOwlAccount(creds.id)
                        AccountService.Recodex.toString() -> Screen.SettingsRecodexAccount(creds.id)
                        AccountService.Moodle.toString() -> Screen.SettingsMoodleAccount(creds.id)
                        else -> throw Exception("Unreachable")
                    }
                    GlobalState.screenStack.push(screen)
                }
                .fillMaxWidth()
                .padding(start = largePadding, top = tinyPadding, bottom = tinyPadding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

                Text("ID ${creds.id}", modifier = Modifier.weight(4f))

                // valueOf needs the exact constant name and throws IllegalArgumentException for
                // any other string.
                Text(AccountService.valueOf(creds.service).displayName(), modifier = Modifier.weight(5f), style = typography.subtitle1)

                Icon(SyvitecIcons.Delete, contentDescription = "Delete account", modifier =
                Modifier.clickable(onClick = {
                    GlobalScope.launch {
                        deleteAccount(creds, accounts)
                    }
                } )
                        .padding(14.dp))
            }
        }
    }
}

@Composable
fun GroupChooserDialog(accountId: Long, courseId: String, onClose: () -> Unit) {
    // Hidden groups are read for one account and course pair and passed on with both ids to
    // GroupCheckboxes.
    val hiddenGroups = rememberRecomputable {
        GlobalState.database!!.assignmentGroupVisibilityQueries.hiddenGroups(accountId, courseId)
            .executeAsList()
    }

    // Both dismissing and the Close button call onClose; the caller hides the dialog by clearing
    // its own flag.
    AlertDialog(onDismissRequest = onClose, confirmButton = { Button(onClick = onClose) {
        dialogButtonText()
    } }, title = { groupChooserTitle() }, text = {
        WithCachedResource(AssignmentStore.getAssignmentsCached(accountId, courseId)) { assignments ->
            GroupCheckboxes(hiddenGroups, accountId, courseId)(assignments)
        }
    })
}

@Composable
fun CourseMapping(accountId: Long) {
    WithCachedResource(ptr = AssignmentStore.getCoursesCached(accountId)) {courses ->
        LaunchedEffect(accountId) {
            insertDefaultBlankMappings(courses, accountId)
        }
        // Pairs each course with its mapping, which may be null; every use below treats null as
        // hidden with no subject.
        val coursesWithBindings = rememberRecomputable { CoursesWithBindings(accountId, courses)() }

        SpacerMedium()

        Column(modifier = Modifier.padding(screenPadding)) {
            Text("Courses", style = typography.h3)
            for ((course, mappings) in coursesWithBindings.value) {
                val expanded = rememberSaveable { mutableStateOf(false) }
                val subjectChooserShown = rememberSaveable { mutableStateOf(false) }
                // The initializer runs only once, so later changes to the binding do not reset
                // what the subject field holds.
                val subjectId = rememberSaveable { mutableStateOf(mappings?.sisSubjectId ?: "") }
                val groupChooserShown = rememberSaveable { mutableStateOf(false) }

                Row(modifier = Modifier
                    .clickable(onClick = { expanded.value = !expanded.value })
                    .fillMaxWidth()
                    .padding(top = mediumPadding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Visibility is stored as a Long: only 1 draws the name in black, while 0 or a
                    // missing mapping draws it grey.
                    Text(course.name, modifier = Modifier.weight(5f), color = if (mappings?.visible == 1L) black else greyText)

                    Icon(if (expanded.value) SyvitecIcons.KeyboardArrowUp else SyvitecIcons.KeyboardArrowDown,
                        contentDescription = if (expanded.value) "Collapse" else "Expand")

                }

                if (subjectChooserShown.value) {
                    // The confirm button gets the recomputable and the edited subjectId, so it has
                    // what it needs to store the binding and refresh the list.
                    AlertDialog(onDismissRequest = { subjectChooserShown.value = false }, confirmButton = { SubjectButton(course, accountId, coursesWithBindings, subjectId) }, title = { subjectTitle() }, text = {
                        SubjectField(subjectId)
                    })
                }

                if (groupChooserShown.value) {
                    GroupChooserDialog(accountId, course.id, onClose = { groupChooserShown.value = false })
                }

                if (expanded.value) {
                    Column(modifier = Modifier.padding(start = mediumPadding, end = mediumPadding)) {
                        Row(modifier = Modifier
                            .clickable(onClick = { onCheckboxClick(course, accountId, coursesWithBindings, mappings?.visible != 1L) })
                            .fillMaxWidth()
                            .height(48.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text("Visible: ", modifier = Modifier.width(100.dp), style = typography.subtitle1)
                            // onCheckedChange already gives the new checked state, so it is passed
                            // through without negation.
                            Checkbox(checked = mappings?.visible == 1L, onCheckedChange = { onCheckboxClick(course, accountId, coursesWithBindings, it) })
                        }
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Row(verticalAlignment = Alignment.Top) {
                                Text("Bound subject: ", modifier = Modifier.width(100.dp), style = typography.subtitle1)
                                Text(mappings?.sisSubjectId ?: "Not set")
                            }
                            Button(onClick = { subjectChooserShown.value = true }) {
                                subjectButtonText()
                            }
                        }
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Group visibility: ", modifier = Modifier.width(100.dp), style = typography.subtitle1)
                            Button(onClick = { groupChooserShown.value = true }) {
                                groupButtonText()
                            }
                        }
                    }

                }
            }
        }
    }
}

/**
 * Writes the course's visibility for this account as 1 or 0 and then refreshes the course list. It
 * runs synchronously on the caller's thread.
 */
internal fun onCheckboxClick(
    course: Course,
    accountId: Long,
    recomputable: Recomputable<List<Pair<Course, AssignmentCourseMappings?>>>,
    visible: Boolean
) {
    GlobalState.database!!.assignmentCourseMappingsQueries.updateVisibility(
        if (visible) 1L else 0L,
        accountId,
        course.id
    )

    // Visibility on screen is read from this recomputable, not from a live query, so without
    // recompute the checkbox and name colour would keep their old values.
    recomputable.recompute()
}

/**
 * One item per assignment service; each opens the form for a new account of that service.
 */
@Composable
private fun addServiceMenuContent() {
    // A null id opens the account form empty, for a new account of that service.
    DropdownMenuItem(onClick = { GlobalState.screenStack.push(Screen.SettingsPostalOwlAccount(null)) }) {
        Text(AccountService.PostalOwl.displayName())
    }
    DropdownMenuItem(onClick = { GlobalState.screenStack.push(Screen.SettingsRecodexAccount(null)) }) {
        Text(AccountService.Recodex.displayName())
    }
    DropdownMenuItem(onClick = { GlobalState.screenStack.push(Screen.SettingsMoodleAccount(null)) }) {
        Text(AccountService.Moodle.displayName())
    }
}

/**
 * Label for the confirm button of GroupChooserDialog, which only closes the dialog.
 */
@Composable
private fun dialogButtonText() {
    Text("Close")
}

/**
 * Title of the dialog opened by the group visibility button in CourseMapping.
 */
@Composable
private fun groupChooserTitle() {
    Text("Group visibility")
}

/**
 * Title of the dialog in which a course is bound to a subject.
 */
@Composable
private fun subjectTitle() {
    Text("Bound subject")
}

/**
 * Label of the button that opens the bound-subject dialog for one course.
 */
@Composable
private fun subjectButtonText() {
    Text("Change")
}

/**
 * Label of the button that opens GroupChooserDialog for one course.
 */
@Composable
private fun groupButtonText() {
    Text("Choose")
}
