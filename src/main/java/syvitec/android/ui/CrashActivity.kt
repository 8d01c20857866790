/*
 * Shows a crash screen built from an error report. The activity reads an ApplicationErrorReport
 * from the extras of the intent that started it, under EXTRA_BUG_REPORT. It then draws CrashScreen
 * with that report's stack trace, inside SyvitecTheme and a background-coloured Surface.
 * CrashScreen shows a heading and a tappable link that swaps in the full trace.
 */
package syvitec.android.ui

import android.app.ApplicationErrorReport
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class CrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent must carry the report under EXTRA_BUG_REPORT. Null extras make !! throw, and
        // a value of another type fails the cast, so the activity stops before drawing anything.
        val report = (intent.extras!![Intent.EXTRA_BUG_REPORT]) as ApplicationErrorReport
        setContent {
            SyvitecTheme {
                Surface(
                    color = MaterialTheme.colors.background
                ) {
                    // Only the stack-trace string from crashInfo reaches the screen; the rest of
                    // the report is not used.
                    CrashScreen(report.crashInfo.stackTrace)
                }
            }
        }
    }
}

@Composable
fun CrashScreen(stackTrace: String) {
    // The stack trace stays hidden until the user asks for it
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // Content that fits stays centred, while the verticalScroll modifier lets a long trace scroll.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .padding(smallPadding)
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "App crashed!",
            fontSize = largeFont,
            color = errorRed
        )
        SpacerSmall()
        // Once tapped, nothing sets the flag back to false. Because the flag is kept with
        // rememberSaveable, the trace stays visible after the activity is recreated.
        if (showDetails) {
            Text(
                stackTrace,
                color = greyText,
                fontSize = tinyFont
            )
        } else {
            Text(
                "Show details",
                modifier = Modifier.clickable { showDetails = true },
                color = greyText
            )
        }
        SpacerLarge()
    }
}
