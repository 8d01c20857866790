/*
 * Sets up process-wide state when the main activity is created, then draws a scaffold whose title
 * and body come from the top of a shared screen stack. onCreate installs a crash handler unless a
 * debugger is attached. It then stores the activity, context, disk cache and database in
 * GlobalState, starts background logins and sets the Compose content. MainView reads
 * GlobalState.screenStack on every composition, and DrawerLink replaces the whole stack with one
 * chosen screen. The back button pops that stack until only one screen is left.
 */
package syvitec.android.ui

import android.app.ApplicationErrorReport
import android.content.Intent
import android.os.Bundle
import android.os.Debug
import android.os.Process
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CalendarViewWeek
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jakewharton.disklrucache.DiskLruCache
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import java.time.LocalDate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import syvitec.android.Database

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show uncaught exceptions in CrashActivity, except while a debugger is attached
        if (!Debug.isDebuggerConnected()) {
            // Replaces the default handler, so a crash opens CrashActivity with the bug report and
            // the previous handler is not called. The process is then ended, as that handler would:
            // a crashed main thread could not show CrashActivity, which a new process shows.
            Thread.setDefaultUncaughtExceptionHandler { _, e ->
                val crashInfo = ApplicationErrorReport.CrashInfo().apply {
                    // stackTraceToString gives the full trace text, including any causes, as one
                    // string.
                    exceptionClassName = e.javaClass.name
                    exceptionMessage = e.message
                    stackTrace = e.stackTraceToString()
                }

                val bugReport = ApplicationErrorReport().apply {
                    packageName = application.packageName
                    type = ApplicationErrorReport.TYPE_CRASH
                    this.crashInfo = crashInfo
                }

                // CrashActivity receives the filled report in the intent extra named by
                // Intent.EXTRA_BUG_REPORT.
                val intent = Intent(this, CrashActivity::class.java).apply {
                    putExtra(Intent.EXTRA_BUG_REPORT, bugReport)
                }
                startActivity(intent)
                Process.killProcess(Process.myPid())
            }
        }

        // Each onCreate, for example after a rotation, overwrites these with the new activity
        // instance.
        GlobalState.activity = this
        GlobalState.applicationContext = applicationContext

        // Cache lives in filesDir/cache: app version 1, one value per entry, at most 1e7 bytes
        // (10,000,000). Opened once per process; a re-created activity keeps using it.
        GlobalState.diskLruCache = GlobalState.diskLruCache
            ?: DiskLruCache.open(filesDir.resolve("cache"), 1, 1, (1e7).toLong())

        // A new driver and Database are built on every onCreate, unlike the cache above;
        // SQLDelight creates the "user.db" tables from Database.schema when the file is new.
        val driver: SqlDriver = AndroidSqliteDriver(Database.schema, applicationContext, "user.db")
        GlobalState.database = Database(driver)
        // The cache and database are assigned before this launch, so they are already in
        // GlobalState when the login calls run. GlobalScope ties the coroutine to no activity, so
        // re-creating the activity does not cancel it. The SIS login is attempted first and the
        // assignment services login second, one after the other in the same coroutine.
        GlobalScope.launch {
            GlobalState.tryLoginSisDbCreds()
            GlobalState.tryLoginAssignmentServices()
        }

        setContent {
            AppPage()
        }
    }

    /**
     * With one screen left, default handling finishes the activity; otherwise only the top is
     * removed, e.g. [Overview, Schedule] becomes [Overview].
     */
    override fun onBackPressed() {
        if (GlobalState.screenStack.stack.size <= 1) {
            super.onBackPressed()
        } else {
            GlobalState.screenStack.pop()
        }
    }
}

@Composable
fun AppPage() {
    SyvitecTheme {
        MainView()
    }
}

@Composable
fun MainView(scaffoldState: ScaffoldState = rememberScaffoldState()) {
    val scope = rememberCoroutineScope()

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = GlobalState.screenStack.top().header,
                navigationIcon = {
                    Icon(SyvitecIcons.Menu,
                        contentDescription = "Open menu",
                        modifier = Modifier
                            .clickable { scope.launch { scaffoldState.drawerState.open() } }
                            .padding(14.dp))
                }
            )
        },
        drawerContent = {
            Column(
                Modifier,
                Arrangement.Top,
                Alignment.Start
            ) {
                DrawerLink(scaffoldState, SyvitecIcons.Settings, "Settings", Screen.Settings)
                DrawerLink(scaffoldState, SyvitecIcons.Dashboard, "Overview", Screen.Overview)
                // The user info and schedule links appear only once a SIS login has finished.
                if (GlobalState.sisLoggedIn) {
                    // The year and semester are destructured from the loaded value and fixed into
                    // the Schedule screen that the link opens.
                    WithResource({ GlobalState.currentYearAndSemester() }) { (year, semester) ->
                        DrawerLink(
                            scaffoldState,
                            SyvitecIcons.AccountCircle,
                            "User Info",
                            Screen.UserInfo
                        )
                        DrawerLink(scaffoldState, SyvitecIcons.Schedule, "Schedule", Screen.Schedule(year, semester))
                        // LocalDate.now() is read when the drawer composes, so the link targets
                        // the date of its latest composition.
                        DrawerLink(scaffoldState, SyvitecIcons.CalendarViewWeek, "Daily Schedule", Screen.DailySchedule(LocalDate.now()))
                    }
                }
                // Assignments is listed whether or not SIS is logged in.
                DrawerLink(scaffoldState, SyvitecIcons.Assignment, "Assignments", Screen.Assignments(Screen.Assignments.Grouping.ByService, false))
            }
        }
    ) {
        // Only the top screen's content is composed; screens below it are kept in the list but not
        // drawn.
        GlobalState.screenStack.top().content()
    }
}

@Composable
fun DrawerLink(scaffoldState: ScaffoldState, icon: ImageVector, label: String, screen: Screen) {
    // Each link gets its own remembered scope, used only to close the drawer after a click.
    val scope = rememberCoroutineScope()
    Row(modifier = Modifier
        .clickable {
            // Clearing leaves exactly one screen, so pressing back right after choosing a link
            // finishes the activity instead of returning to the previous screen.
            GlobalState.screenStack.clear(screen)
            scope.launch {
                scaffoldState.drawerState.close()
            }
        }
        .fillMaxWidth()
        .padding(mediumPadding),
        Arrangement.Start,
        Alignment.Top) {
        // The label doubles as the icon's content description for accessibility services.
        Icon(icon,
            label,
            modifier = Modifier
                .padding(end = mediumPadding))
        Text(label)
    }
}
