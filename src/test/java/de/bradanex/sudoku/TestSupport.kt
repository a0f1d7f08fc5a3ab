/*
 * Helpers shared by the tests: they start MainActivity, find views by exact text and click them,
 * and tap the game view's rects with touch events. Every click or tap is followed by idle, so work
 * posted to the main looper has run before a test reads the screen. drawn renders the view onto a
 * shadow canvas to read back what it drew.
 */
package de.bradanex.sudoku

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import java.time.Duration

/** Taps through MainActivity and reads what its screens show. */

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("sudoku_prefs", Context.MODE_PRIVATE)

/**
 * idleFor advances the main looper clock by the given seconds and runs the tasks due by then; with
 * 0 it runs only the tasks already due.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Depth-first, listing each view before its children.
 */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.findText(text: String): TextView? = allViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

fun MainActivity.screen(): View = window.decorView

/** Clicks the view that carries the text, or the row or card around it that takes the click. */
fun clickText(root: View, text: String) {
    var view: View = root.findText(text) ?: throw AssertionError("no \"$text\" shown")
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    idle()
}

/**
 * single fails unless exactly one game view is shown.
 */
fun MainActivity.gameView(): SudokuGameView = screen().allViews().filterIsInstance<SudokuGameView>().single()

/** Starts a game from the start screen's difficulty button. */
fun MainActivity.newGame(label: String): SudokuGameView {
    clickText(screen(), label)
    return gameView()
}

fun SudokuGameView.tap(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    // A down and an up at the same point and time make one tap.
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}

fun SudokuGameView.tap(rect: android.graphics.RectF) = tap(rect.centerX(), rect.centerY())

fun SudokuGameView.tapCell(cell: Int) {
    // Cells are squares one ninth of the board width, and the tap lands on the cell's centre.
    val size = boardRect.width() / 9
    tap(boardRect.left + (cell % 9 + 0.5f) * size, boardRect.top + (cell / 9 + 0.5f) * size)
}

fun SudokuGameView.enter(cell: Int, digit: Int) {
    tapCell(cell)
    tap(digitRects[digit - 1])
}

fun SudokuGameView.emptyCells() = (0 until 81).filter { values[it] == 0 }

/**
 * Shifts the solution digit by one, wrapping 9 to 1, so the result always differs from it.
 */
fun SudokuGameView.wrongDigit(cell: Int) = solution[cell] % 9 + 1

/** Draws the view and returns the texts and the cell colours that it drew. */
fun SudokuGameView.drawn(): Pair<List<String>, List<Int>> {
    val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    draw(canvas)
    val shadow = shadowOf(canvas)
    // The first 81 filled rects are taken as the cell colours, indexed by cell.
    return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text } to
        (0 until minOf(81, shadow.rectPaintHistoryCount)).map { shadow.getDrawnRect(it).paint.color }
}

fun SudokuGameView.sounds(): ShadowSoundPool = shadowOf(soundPool)
