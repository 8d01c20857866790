// The device host of the start command (stubs/run-app): it stands in for the phone and the user's
// finger for the app under Robolectric. It starts the stand-in servers, launches MainActivity,
// performs the user's actions from a file (touches, typing, the back key, restarts, screenshots,
// the network going off and on), lets time pass like a device, and prints what the screen shows.
// It holds no app logic: the only app code it touches is the process memory that a restart (a
// process kill) resets.
package stubs.device

import android.app.*
import android.content.*
import android.graphics.*
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.core.graphics.withTranslation
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.*
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import syvitec.android.ui.* // GlobalState, MainActivity, Screen, ScreenStack
import syvitec.testing.StandIns

/** Runs the host quietly: the app's and Robolectric's own output go to -Dhost.log (or nowhere). */
fun main() {
    val out = PrintStream(FileOutputStream(FileDescriptor.out), true)
    val log = System.getProperty("host.log")?.let { PrintStream(FileOutputStream(it), true) }
        ?: PrintStream(OutputStream.nullOutputStream())
    System.setOut(log); System.setErr(log)
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { out.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** One thing on screen: its texts (content descriptions as "[desc]"), a finger's tap on it, and for
 *  a text field, how text gets in. */
private class Item(val texts: List<String>, val tap: () -> Unit, val set: ((String) -> Unit)? = null)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AppHost {
    // The real standard output, past main's redirection (this class is loaded again inside
    // Robolectric's sandbox, so it can't share main's variables).
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true)
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /** The running activities, the top one last. */
    private val running = mutableListOf<Pair<ActivityScenario<Activity>, Activity>>()
    private val top: Activity? get() = running.lastOrNull()?.second
    private var toastsSeen = 0

    @Test
    fun run() {
        val data = System.getProperty("host.data")
        StandIns.start(data)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val bootHandler = Thread.getDefaultUncaughtExceptionHandler()
        launch(Intent(app, MainActivity::class.java))
        settle()
        for (raw in File(System.getProperty("host.actions")).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            out.println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "back" -> back()
                "scroll" -> scroll(arg == "up")
                "wait" -> waitFor(arg)
                "restart" -> restart(bootHandler)
                "shot" -> shot(File(arg))
                // The device's network: the servers go away, and come back.
                "offline" -> StandIns.stop()
                "online" -> StandIns.start(data)
                // A network that takes requests and never answers, and its recovery.
                "stall" -> StandIns.signal("STOP")
                "resume" -> StandIns.signal("CONT")
                else -> out.println("  ! unknown action")
            }
            settle()
            if (top == null) break
            screenTexts().forEach { out.println("  " + it.replace("\n", "\n  ")) }
            printToasts()
        }
        if (top == null) out.println("(app closed)")
    }

    private fun launch(intent: Intent) {
        // Robolectric's launch needs its instant frames; after it, frames come every 16 ms of the main
        // looper's clock like a display's vsync (instant frames never end while a popup polls each frame).
        ShadowChoreographer.setPaused(false)
        ShadowSystemClock.advanceBy(Duration.ofMillis(16)) // delivers a frame still awaited from paused mode
        val scenario = ActivityScenario.launch<Activity>(intent)
        ShadowChoreographer.setPaused(true)
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        running += scenario to activity!!
    }

    /** Lets [ms] pass: real time for background threads (network, coroutines), the looper's clock for the UI. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun step(ms: Long = 20) {
        Thread.sleep(ms)
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        } catch (e: Throwable) {
            // A crash on the main thread goes to the app's uncaught-exception handler, as on a device.
            (Thread.getDefaultUncaughtExceptionHandler() ?: throw e).uncaughtException(Thread.currentThread(), e)
        }
        // A device lays out and draws each frame; Robolectric draws nothing, so Compose's layout
        // (placement: offsets, scrolling, animations) is run here.
        windows().forEach { w -> composeRoots(w).forEach { it.measureAndLayoutForTest() } }
        // Robolectric only records the activities the app starts; the device launches them.
        while (true) launch(shadowOf(app).nextStartedActivity ?: break)
        while (top?.let { it.isFinishing || it.isDestroyed } == true) runCatching { running.removeLast().first.close() }
    }

    /** About 0.6 s, then more until the screen's texts stay the same for 0.2 s (at most 5 s more). */
    private fun settle() {
        repeat(30) { step() }
        var last = screenTexts()
        var stable = 0
        repeat(250) {
            if (stable >= 10) return
            step()
            val now = screenTexts()
            if (now == last) stable++ else { stable = 0; last = now }
        }
    }

    /** The top activity's windows, bottom first: its own window, then its dialogs and popups. */
    private fun windows(): List<View> {
        val a = top ?: return emptyList()
        val wmg = WindowManagerGlobal.getInstance()
        return wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }
            .filter { it.visibility == View.VISIBLE && (it === a.window.decorView || activityOf(it.context) === a) }
    }

    private fun activityOf(c: Context?): Activity? =
        if (c is Activity) c else if (c is ContextWrapper) activityOf(c.baseContext) else null

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** What a window shows, in reading order. Compose: [merged] nodes are the elements a finger taps,
     *  unmerged ones give every text. Only what lies in the window counts. */
    private fun items(root: View, merged: Boolean): List<Item> {
        val items = mutableListOf<Item>()
        fun node(n: SemanticsNode) {
            val b = n.boundsInWindow // clipped to the window and the ancestors: offscreen nodes are empty
            val c = n.config
            val tap = { touch(root, b.center.x, b.center.y) }
            val set = c.getOrNull(SemanticsActions.SetText)?.action?.let { a -> { s: String -> a(AnnotatedString(s)); Unit } }
            fun add(texts: List<String>) {
                if (b.width > 0f && b.height > 0f && texts.any { it.isNotBlank() }) items += Item(texts.filter { it.isNotBlank() }, tap, set)
            }
            add(c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
                c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
            inReadingOrder(n.children).forEach(::node)
            add(listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)) // after the field's label
        }
        fun view(v: View) {
            if (!v.isShown || !v.getGlobalVisibleRect(Rect())) return
            if (v is ViewRootForTest) {
                node(if (merged) v.semanticsOwner.rootSemanticsNode else v.semanticsOwner.unmergedRootSemanticsNode)
                return
            }
            val texts = listOfNotNull(v.contentDescription?.let { "[$it]" }, (v as? TextView)?.text?.toString(),
                (v as? EditText)?.hint?.toString()).filter { it.isNotBlank() }
            if (texts.isNotEmpty()) items += Item(texts, { touchView(v) }, (v as? EditText)?.let { e -> { s: String -> e.setText(s) } })
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        view(root)
        return items
    }

    /** Siblings as a reader sees them: rows top to bottom (overlapping vertically: one row), each left to right. */
    private fun inReadingOrder(nodes: List<SemanticsNode>): List<SemanticsNode> {
        val rows = mutableListOf<MutableList<SemanticsNode>>()
        for (n in nodes.sortedBy { it.boundsInWindow.top }) {
            val row = rows.lastOrNull()
            if (row != null && n.boundsInWindow.top < row[0].boundsInWindow.bottom) row += n else rows += mutableListOf(n)
        }
        return rows.flatMap { row -> row.sortedBy { it.boundsInWindow.left } }
    }

    private fun screenTexts(): List<String> = windows().flatMap { w -> items(w, false).flatMap { it.texts } }

    /** A finger's touch at window coordinates (x, y) of [root]'s window: down, a moment, up. */
    private fun touch(root: View, x: Float, y: Float) {
        val downTime = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            root.dispatchTouchEvent(e)
            e.recycle()
            step(50)
        }
    }

    private fun touchView(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        touch(v.rootView, at[0] + v.width / 2f, at[1] + v.height / 2f)
    }

    /** `tap TEXT [#N]`: the Nth element showing TEXT, in the topmost window that shows it. */
    private fun tap(arg: String) {
        val m = Regex("(.*?)\\s+#(\\d+)").matchEntire(arg)
        val text = m?.groupValues?.get(1) ?: arg
        val n = m?.groupValues?.get(2)?.toInt() ?: 1
        for (w in windows().reversed()) {
            val hits = items(w, true).filter { t -> t.texts.any { it.trim() == text } || "[$text]" in t.texts } // lines come trimmed
            if (hits.isEmpty()) continue
            hits.getOrNull(n - 1)?.tap?.invoke() ?: out.println("  ! only ${hits.size} \"$text\" on screen")
            return
        }
        out.println("  ! no \"$text\" on screen")
    }

    /** `type LABEL TEXT`: the longest LABEL that labels a text field on screen; TEXT replaces its contents. */
    private fun type(arg: String) {
        val words = arg.split(Regex("\\s+"))
        for (i in words.size - 1 downTo 1) {
            val label = words.take(i).joinToString(" ")
            val field = windows().reversed().flatMap { items(it, true) }.firstOrNull { it.set != null && label in it.texts } ?: continue
            field.tap() // focus, as a finger would
            field.set!!(words.drop(i).joinToString(" "))
            return
        }
        out.println("  ! no text field labelled like \"$arg\"")
    }

    /** The back key: to a dialog or popup on top, else to the top activity. */
    private fun back() {
        val a = top ?: return
        val dialog = windows().lastOrNull { it !== a.window.decorView }
        if (dialog != null) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dialog.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        } else {
            @Suppress("DEPRECATION")
            a.onBackPressed()
        }
    }

    /** `scroll [up]`: a finger drags the top window's middle up (or down) by half its height, to what lies below (above). */
    private fun scroll(up: Boolean) {
        val w = windows().lastOrNull() ?: return
        val (from, to) = if (up) w.height * 0.25f to w.height * 0.75f else w.height * 0.75f to w.height * 0.25f
        val downTime = SystemClock.uptimeMillis()
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, w.width / 2f, from + (to - from) * i / 10, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            w.dispatchTouchEvent(e)
            e.recycle()
            step(20)
        }
    }

    /** `wait TEXT`: until a text on screen contains TEXT, at most about 30 s. */
    private fun waitFor(text: String) {
        repeat(1500) {
            if (top == null || screenTexts().any { text in it }) return
            step()
        }
        out.println("  ! \"$text\" did not show in 30 s")
    }

    private fun restart(bootHandler: Thread.UncaughtExceptionHandler?) {
        while (running.isNotEmpty()) runCatching { running.removeLast().first.close() }
        // The process kill: a real restart also ends the process, so the memory it held is lost here
        // too; stored data (database, files, shared preferences) stays.
        with(GlobalState) {
            screenStack = ScreenStack(Screen.Overview)
            sisClient = null
            sisLoggedIn = false
            assignmentServices.clear()
            activity = null; applicationContext = null; database = null; diskLruCache = null // set again in onCreate
        }
        Thread.setDefaultUncaughtExceptionHandler(bootHandler)
        launch(Intent(app, MainActivity::class.java))
    }

    /** `shot FILE`: the top activity's window with its dialogs and popups drawn over it, as PNG. */
    private fun shot(file: File) {
        val ws = windows()
        val screen = ws.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (w in ws.drop(1)) {
            val lp = w.layoutParams as WindowManager.LayoutParams
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect() // where the window manager puts the window
            Gravity.apply(lp.gravity, w.width, w.height, Rect(0, 0, screen.width, screen.height), lp.x, lp.y, at)
            canvas.withTranslation(at.left.toFloat(), at.top.toFloat()) { w.draw(this) }
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printToasts() {
        val toasts = shadowOf(app).shownToasts
        for (t in toasts.drop(toastsSeen)) out.println("  Toast: " + ReflectionHelpers.getField<String>(Shadow.extract<Any>(t), "text"))
        toastsSeen = toasts.size
    }
}
