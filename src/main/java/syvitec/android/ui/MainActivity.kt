package syvitec.android.ui

import android.app.ApplicationErrorReport
import android.content.Intent
import android.os.Bundle
import android.os.Debug
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.disklrucache.DiskLruCache
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import syvitec.android.Database

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show uncaught exceptions in CrashActivity, except while a debugger is attached
        if (!Debug.isDebuggerConnected()) {
            // Replaces the default handler, so a crash opens CrashActivity with the bug report and
            // the previous handler is not called.
            Thread.setDefaultUncaughtExceptionHandler { _, e ->
                val crashInfo = ApplicationErrorReport.CrashInfo().apply {
                    exceptionClassName = e.javaClass.name
                    exceptionMessage = e.message
                    stackTrace = e.stackTraceToString()
                }

                val bugReport = ApplicationErrorReport().apply {
                    packageName = application.packageName
                    type = ApplicationErrorReport.TYPE_CRASH
                    this.crashInfo = crashInfo
                }

                val intent = Intent(this, CrashActivity::class.java).apply {
                    putExtra(Intent.EXTRA_BUG_REPORT, bugReport)
                }
                startActivity(intent)
            }
        }

        // Set before setContent so AppPage and later code can read them.
        GlobalState.activity = this
        GlobalState.applicationContext = applicationContext

        // Cache lives in filesDir/cache: app version 1, one value per entry, at most 1e7 bytes
        // (10,000,000).
        GlobalState.diskLruCache =
            DiskLruCache.open(filesDir.resolve("cache"), 1, 1, (1e7).toLong())

        val driver: SqlDriver = AndroidSqliteDriver(Database.Schema, applicationContext, "user.db")
        GlobalState.database = Database(driver)
        // Runs after the database is assigned; the two logins run in order off the main thread, so
        // onCreate is not blocked.
        GlobalScope.launch {
            GlobalState.tryLoginSisDbCreds()
            GlobalState.tryLoginAssignmentServices()
        }

        setContent {
            AppPage()
        }
    }

    /**
     * Back leaves the activity only when one screen or none remains; otherwise it pops the in-app
     * stack.
     */
    override fun onBackPressed() {
        if (GlobalState.screenStack.stack.size <= 1) {
            super.onBackPressed()
        } else {
            GlobalState.screenStack.pop()
        }
    }
}
