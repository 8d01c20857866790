package syvitec.android.ui

import android.app.ApplicationErrorReport
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface

class CrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent must carry an ApplicationErrorReport under EXTRA_BUG_REPORT.
        // Missing extras throw NullPointerException, and any other type throws ClassCastException.
        val report = (intent.extras!![Intent.EXTRA_BUG_REPORT]) as ApplicationErrorReport
        setContent {
            SyvitecTheme {
                Surface(
                    color = MaterialTheme.colors.background
                ) {
                    CrashScreen(report.crashInfo.stackTrace)
                }
            }
        }
    }
}
