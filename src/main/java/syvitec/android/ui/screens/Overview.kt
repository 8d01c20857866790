/*
 * Renders the overview screen: a plain title header and a scrolling body. The body shows an empty
 * card when there is no SIS account; otherwise it loads today's schedule through
 * WithCachedResource and shows a card for each class dated today, or a message when there are
 * none.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import syvitec.android.ui.GlobalState
import syvitec.android.ui.SpacerSmall
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.screenPadding
import syvitec.android.ui.smallPadding
import syvitec.android.ui.typography

@Composable
fun OverviewHeader() {
    Text("Overview")
}

@Composable
fun OverviewContent() {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        val sisAccount = GlobalState.tryGetSisAccount()

        if (sisAccount == null) {
            Card(Modifier.padding(smallPadding), elevation = 4.dp) {
            }
            // This leaves only the Column lambda, so the empty card stays on screen and the
            // schedule code below never runs.
            return@Column
        }
        // Read once so the schedule request and the day filter use the same date, even near
        // midnight.
        val today = LocalDate.now()

        WithCachedResource(dailyScheduleForDay(today)) { (year, semester, dataAndTypes) ->
            SpacerSmall()
            Text("Today's schedule", modifier = Modifier.padding(screenPadding), style = typography.h3)
            SpacerSmall()

            val (scheduleDays, classTypes) = dataAndTypes
            // The loaded schedule may span other days, so only entries whose day equals today are
            // shown.
            val classDays = scheduleDays.filter { it.day == today }
            if (classDays.isEmpty()) {
                Text("No classes today!", modifier = Modifier.padding(screenPadding))
            } else {
                for (classDay in classDays) {
                    DailyScheduleClassCard(year, semester, classTypes, classDay)
                }
            }
        }
    }
}
