/*
 * Compose helpers for showing data that loads off the main thread, plus small labeled controls and
 * number formatting. WithResourceKeyed holds one LoadingResource state and starts tryGet whenever
 * its keys change. It then draws a spinner, the content, an error screen with Retry and a stack
 * trace, or a timeout screen with Retry and Wait longer. tryGet runs the getter on IO, records the
 * attempt in a shared map keyed by that state so a newer attempt cancels the older one, and starts
 * a timer job that cancels a slow load and shows TimedOut. WithCachedResource wraps this with a
 * last-updated bar whose refresh icon asks the getter to invalidate its cache.
 */
package syvitec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import syvitec.android.CachedValue

// Remembers the result of calculation in a state that can be recomputed later
@Composable
internal fun <T> rememberRecomputable(calculation: () -> T): Recomputable<T> {
    // The calculation runs once, on first composition; later recompositions reuse this state and
    // hand it to Recomputable with the same calculation.
    val state = remember { mutableStateOf(calculation()) }
    return Recomputable(state, calculation)
}

/**
 * When any key changes, a fresh state is built from a new calculation, so a value written into the
 * old state is dropped with it.
 */
@Composable
internal fun <T> rememberRecomputable(vararg keys: Any?, calculation: () -> T): Recomputable<T> {

    // Re-run the calculation only when the keys change
    val state = remember(*keys) { mutableStateOf(calculation()) }
    return Recomputable(state, calculation)
}

/**
 * Full-screen centred placeholder drawn while a LoadingResource is Loading.
 */
@Composable
internal fun LoadingIndicator() = Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
) {
    SpacerSmall()
    Text("Loading...", color = greyText, fontSize = 32.sp)
    SpacerLarge()
    CircularProgressIndicator()
    SpacerLarge()
}

// Utility widget to hold onto some data being freshly loaded and choose some widget when it is loaded
@Composable
fun <T> WithResource(resGetter: () -> T, content: @Composable (T) -> Unit) = WithResourceKeyed(resGetter, content = content)

@Composable
fun <T> WithResourceKeyed(resGetter: () -> T, vararg keys: Any, content: @Composable (T) -> Unit) {
    // Remembered without keys, so the same state object lives across key changes; tryGet keys its
    // attempts map by this object, which is what lets a new attempt cancel the one for old keys.
    val res: MutableState<LoadingResource<T>> =
        remember { mutableStateOf(LoadingResource.Loading()) }
    val coroutineScope = rememberCoroutineScope()

    // Timeout in milliseconds
    val timeout = remember { mutableStateOf(5000L) }

    // The effect restarts when resGetter or any key differs from the last run; tryGet only
    // launches jobs and returns, so the effect's scope ending has no hold on the load.
    LaunchedEffect(resGetter, *keys) { tryGet(resGetter, res, timeout) }

    // Bind the value so the branches can smart-cast it
    when (val value = res.value) {
        is LoadingResource.Loading ->
            LoadingIndicator()
        is LoadingResource.Loaded -> content(value.value)
        is LoadingResource.Error -> {
            // Remembered inside the Error branch, so leaving it (Retry puts res back to Loading)
            // forgets the flag and a later error starts collapsed again; rememberSaveable keeps it
            // across configuration changes.
            val showDetails = rememberSaveable { mutableStateOf(false) }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(smallPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Loading failed!",
                    color = errorRed,
                    fontSize = largeFont
                )
                SpacerLarge()
                // Retry keeps the current timeout; tryGet sets Loading first, so this screen gives
                // way to the spinner.
                Button(onClick={
                    coroutineScope.launch {
                        tryGet(resGetter, res, timeout)
                    }
                }) { Text("Retry") }
                SpacerLarge()
                if (showDetails.value) {
                    Text(
                        value.exception.stackTraceToString(),
                        color = greyText,
                        fontSize = tinyFont
                    )
                } else {
                    // The stack trace replaces this link once tapped; nothing collapses it again.
                    Text("Show details", color = greyText, modifier = Modifier.clickable { showDetails.value = true } )
                }
            }
        }
        is LoadingResource.TimedOut -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Loading timed out!", color = errorRed, fontSize = largeFont)
                SpacerLarge()

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick={
                        coroutineScope.launch {
                            tryGet(resGetter, res, timeout)
                        }
                    }) { Text("Retry") }

                    // Each press adds 5000 ms before retrying, e.g. 5000 becomes 10000, then
                    // 15000; the timeout state is remembered without keys, so the longer limit
                    // also holds for later retries and key changes.
                    Button(onClick={
                        timeout.value += 5000
                        coroutineScope.launch {
                            tryGet(resGetter, res, timeout)
                        }
                    }) { Text("Wait longer") }
                }
            }
        }
    }
}

/** The attempt loading into each state, which the next attempt on that state cancels. */
private val attempts = mutableMapOf<MutableState<*>, Job>()

/**
 * Starts one load attempt for res and returns without waiting: it launches the load, registers it
 * as the current attempt for res, cancelling any earlier one, and then launches a timer reading
 * timeout at start.
 */
internal fun <T> tryGet(resGetter: () -> T, res: MutableState<LoadingResource<T>>, timeout: MutableState<Long>) {
    var timeoutJob: Job? = null
    // Loads run in GlobalScope, so leaving the composition does not cancel an attempt already
    // started; a newer attempt on the same state (keys changed, Retry) does, so only the latest one
    // shows its result. They block a thread, so they run on IO, leaving the timers a thread.
    val mainJob = GlobalScope.launch(Dispatchers.IO) {
        // Setting Loading first makes a retry or key change show the spinner instead of the old
        // content or error.
        res.value = LoadingResource.Loading<T>()

        res.value = try {
            val result = resGetter()
            // resGetter blocks and cannot be interrupted by cancel, so yield is the check that
            // drops a result arriving after the timeout fired, which has shown TimedOut, or after a
            // newer attempt started.
            yield()
            LoadingResource.Loaded(result)
        } catch (e: Exception) {
            // Also rethrows the cancellation of an attempt the timeout or a newer one has ended.
            ensureActive()
            LoadingResource.Error(e)
        } finally {
            // timeoutJob is assigned only after this job is launched, so a load that ends first
            // sees null here; its timer still wakes later, finds mainJob inactive and does
            // nothing.
            timeoutJob?.cancel()
        }
    }
    // put returns the job previously registered for the same state; cancelling it makes its yield
    // or ensureActive throw, so it writes no result, and its finally stops its timer.
    synchronized(attempts) { attempts.put(res, mainJob) }?.cancel()
    // The two-argument remove drops the entry only while it still maps to this job, so an older
    // attempt finishing late does not unregister a newer one.
    mainJob.invokeOnCompletion { synchronized(attempts) { attempts.remove(res, mainJob) } }

    // Cancels the load and reports a timeout once the timeout has passed
    timeoutJob = GlobalScope.launch {
        // Reads the timeout when the timer starts, so an increase from Wait longer made before the
        // call is used.
        delay(timeout.value)
        // A load that already finished leaves the job inactive, so its result stays and no
        // TimedOut is shown.
        if (mainJob.isActive) {
            mainJob.cancel()
            res.value = LoadingResource.TimedOut()
        }
    }
}

/**
 * invalidate starts false, so the first load may use the cache; it is also a key of
 * WithResourceKeyed.
 */
@Composable
internal fun <T> WithCachedResource(ptr: (invalidateCache: Boolean) -> CachedValue<T>, content: @Composable (T) -> Unit) {

    val invalidate = remember { mutableStateOf(false) }

    WithResourceKeyed(
        resGetter = {
            val value = ptr(invalidate.value)
            invalidate.value = false

            value
        },
        invalidate.value
    ) { cachedValue ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier
                .background(greyBg)
                .padding(mediumPadding)
                .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Shows the stored time in the short localized date-time style, in the device's
                // default zone.
                Text("Last updated: ${DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(cachedValue.stored)}")
                // Setting the flag changes the key, restarting the load with ptr(true); the getter
                // then resets it to false, which changes the key again and starts a further
                // attempt with false that replaces the first.
                Icon(SyvitecIcons.Refresh, "Refresh", Modifier.clickable { invalidate.value = true })
            }
            content(cachedValue.value)
        }
    }
}

/**
 * The caller owns the selection; tapping the label calls the same onClick as the button.
 */
@Composable
fun LabeledRadioButton(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(
            selected = checked,
            onClick = onClick
        )
        Text(
            text = label,
            modifier = Modifier
                .clickable { onClick() }
                .align(Alignment.CenterVertically)
                .padding(start = tinyPadding)
        )
    }
}

/**
 * Tapping the label passes the negation of the current checked value, as a tap on the box would.
 */
@Composable
fun LabeledCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) = Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
) {
    Checkbox(checked = checked, onCheckedChange = onCheckedChange)
    Text(
        text = label,
        modifier = Modifier
            .clickable { onCheckedChange(!checked) }
            .align(Alignment.CenterVertically)
            .padding(start = tinyPadding)
    )
}

/**
 * With a null value nothing is drawn, not even the spacer or label.
 */
@Composable
internal fun LabeledValue(label: String, value: String?) {
    if (value != null) {
        SpacerMedium()
        FieldLabel(label)
        Text(value)
    }
}

/**
 * Whole values lose the decimal part, e.g. 3.0 gives "3"; others keep one rounded decimal, e.g.
 * 2.46 gives "2.5", with the separator of the default locale.
 */
internal fun prettyDouble(f: Double): String = if (floor(f) == f) { "${f.toInt()}" } else { "%.1f".format(f) }
