/*
 * Robolectric tests of game play in the game view. Each test starts a game from the start screen
 * and taps cells and button rects through the shared helpers. It then reads back values, notes,
 * mistakes, drawn texts and cell colours, played sounds and saved best times. idle advances the
 * main looper clock, which is how the timer rules are checked, and a backtracking counter confirms
 * that every new puzzle has exactly one solution.
 */
package de.bradanex.sudoku

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SudokuGameViewTest {
    /**
     * Set by solutions at each full grid, so after a count of 1 it holds the only solution.
     */
    private var found = IntArray(0)

    /** Counts the solutions of grid up to two, keeping the last one found. */
    private fun solutions(grid: IntArray): Int {
        // Backtracks on the first empty cell; when no empty cell is left, the grid is a clash-free
        // solution.
        val cell = grid.indexOf(0)
        if (cell < 0) {
            found = grid.copyOf()
            return 1
        }
        var count = 0
        for (digit in 1..9) {
            // Checks the row, the column and the 3x3 box; for cell 40 the box part walks 30, 31,
            // 32, 39, 40, 41, 48, 49, 50.
            val clash = (0 until 9).any {
                grid[cell / 9 * 9 + it] == digit || grid[it * 9 + cell % 9] == digit ||
                    grid[cell / 27 * 27 + cell % 9 / 3 * 3 + it / 3 * 9 + it % 3] == digit
            }
            if (clash) continue
            grid[cell] = digit
            count += solutions(grid)
            grid[cell] = 0
            // Two solutions already disprove uniqueness, so the search stops there.
            if (count > 1) break
        }
        return count
    }

    /**
     * The empty cells are listed once, then each gets its solution digit by a cell tap and a digit
     * tap.
     */
    private fun SudokuGameView.solveByTaps() = emptyCells().forEach { enter(it, solution[it]) }

    @Test
    fun newGameHasTheDifficultysHolesAndOneSolution() {
        val activity = startApp()
        for ((label, difficulty) in listOf("Easy" to Difficulty.EASY, "Medium" to Difficulty.MEDIUM, "Hard" to Difficulty.HARD)) {
            val game = activity.newGame(label)
            assertEquals(difficultyHoles(difficulty), game.emptyCells().size)
            assertEquals(1, solutions(game.values.copyOf()))
            assertEquals(game.solution.toList(), found.toList())
            // Goes back to the start screen so the next difficulty label can be clicked.
            game.tap(game.backRect)
        }
    }

    @Test
    fun playHighlightsByAssistFillsRightDigitsAndCountsWrongOnes() {
        val game = startApp().newGame("Easy")
        val apart = { a: Int, b: Int -> a / 9 != b / 9 && a % 9 != b % 9 }
        // Picks a given digit that repeats in a cell sharing neither its row nor its column;
        // column 0 is excluded so that the row's first cell is a different cell of the same row.
        val given = (0 until 81).first { g ->
            g / 9 != 0 && g % 9 != 0 && game.values[g] != 0 && (0 until 81).any { apart(g, it) && game.values[it] == game.values[g] }
        }
        val same = (0 until 81).first { apart(given, it) && game.values[it] == game.values[given] }
        val other = (0 until 81).first { apart(given, it) && game.values[it] != game.values[given] }
        game.tapCell(given)
        val accent = ACCENT_COLORS[0]
        val marked = (accent and 0x00FFFFFF) or 0x40000000
        // Level 0 marks nothing, level 1 marks cells with the same digit, and level 2 also marks
        // the selected row. -1 is opaque white, and the unrelated cell is never marked.
        for ((level, expected) in listOf(0 to listOf(-1, -1, -1), 1 to listOf(-1, marked, -1), 2 to listOf(marked, marked, -1))) {
            game.setAssistLevel(level)
            val colors = game.drawn().second
            assertEquals(accent, colors[given])
            assertEquals(expected, listOf(colors[given / 9 * 9], colors[same], colors[other]))
        }

        val (right, wrong) = game.emptyCells()
        game.enter(right, game.solution[right])
        assertEquals(game.solution[right], game.values[right])
        // A right digit may also complete a unit, so either sound counts.
        assertTrue(game.sounds().wasResourcePlayed(R.raw.sfx_correct) || game.sounds().wasResourcePlayed(R.raw.sfx_complete))
        game.enter(wrong, game.wrongDigit(wrong))
        assertEquals(1, game.mistakes)
        assertTrue(game.sounds().wasResourcePlayed(R.raw.sfx_error))
        assertTrue("Lives: 2" in game.drawn().first)
    }

    @Test
    fun winShowsTimesAndKeepsOnlyAFasterBestTime() {
        val game = startApp().newGame("Easy")
        // 65 seconds on the looper clock must show as 01:05.
        idle(65)
        game.solveByTaps()
        assertTrue(game.sounds().wasResourcePlayed(R.raw.sfx_solved))
        val texts = game.drawn().first
        for (text in listOf("Sudoku solved", "Time: 01:05", "Best times", "Easy: 01:05", "Medium: --:--", "Hard: --:--", "New game", "To selection")) {
            assertTrue(text, text in texts)
        }
        // A 70-second win keeps the 65-second best, while a 30-second win replaces it; times are
        // stored in milliseconds.
        for ((seconds, best) in listOf(70L to 65_000L, 30L to 30_000L)) {
            game.tap(game.newGameRect)
            assertEquals(36, game.emptyCells().size)
            idle(seconds)
            game.solveByTaps()
            assertEquals(best, prefs().getLong("best_time_easy", -1))
        }
    }

    @Test
    fun losingAtTheLivesLimitEndsTheGame() {
        val activity = startApp()
        val game = activity.newGame("Easy")
        val cell = game.emptyCells().first()
        // Two wrong entries in the same cell cost a life each.
        repeat(2) { game.enter(cell, game.wrongDigit(cell)) }
        assertTrue("Lives: 1" in game.drawn().first)
        game.enter(cell, game.wrongDigit(cell))
        val texts = game.drawn().first
        for (text in listOf("Game over", "No lives left", "New game", "To selection")) assertTrue(text, text in texts)
        // After the loss, the clock stays frozen while the looper idles.
        val frozen = game.elapsedMillis()
        idle(10)
        assertEquals(frozen, game.elapsedMillis())
        game.tap(game.menuRect)
        assertNotNull(activity.screen().findText("Easy"))
    }

    @Test
    fun givenAndRightCellsStayUnderDigitsAndDelete() {
        val game = startApp().newGame("Easy")
        val given = (0 until 81).first { game.values[it] != 0 }
        val right = game.emptyCells().first()
        game.enter(right, game.solution[right])
        // Given cells and correctly filled cells keep their digit under a wrong digit and under
        // delete, and neither try counts as a mistake.
        for (cell in listOf(given, right)) {
            game.enter(cell, game.wrongDigit(cell))
            game.tap(game.deleteRect)
            assertEquals(game.solution[cell], game.values[cell])
        }
        assertEquals(0, game.mistakes)
    }

    @Test
    fun noSoundPlaysWhileSoundIsOff() {
        prefs().edit().putBoolean("sound_enabled", false).commit()
        val game = startApp().newGame("Easy")
        val (right, wrong) = game.emptyCells()
        game.enter(right, game.solution[right])
        game.enter(wrong, game.wrongDigit(wrong))
        for (sound in listOf(R.raw.sfx_correct, R.raw.sfx_complete, R.raw.sfx_error)) assertFalse(game.sounds().wasResourcePlayed(sound))
    }

    @Test
    fun notesDeleteAndUndoStepBackOneChangeAtATime() {
        val game = startApp().newGame("Easy")
        val cell = game.emptyCells().first()
        game.tapCell(cell)
        game.tap(game.notesRect)
        // Notes toggle per digit: 3 on, 5 on, 3 off leaves bit 5 alone.
        for (digit in listOf(3, 5, 3)) game.tap(game.digitRects[digit - 1])
        assertEquals(1 shl 5, game.notes[cell])
        assertEquals(0, game.mistakes)
        game.tap(game.notesRect)
        // Outside notes mode the wrong digit is entered and counted, and delete then clears it.
        game.tap(game.digitRects[game.wrongDigit(cell) - 1])
        game.tap(game.deleteRect)
        assertEquals(0, game.values[cell])
        // Each undo reverts one change, going backwards: first the delete, then the entry that had
        // cleared the notes, then the three toggles.
        val steps = listOf(game.wrongDigit(cell) to 0, 0 to (1 shl 5), 0 to (1 shl 3 or (1 shl 5)), 0 to (1 shl 3), 0 to 0)
        for ((value, notes) in steps) {
            game.tap(game.undoRect)
            assertEquals(value to notes, game.values[cell] to game.notes[cell])
        }
        // Undo does not give back the mistake.
        assertEquals(1, game.mistakes)
    }

    @Test
    fun autoFillSolvesThePuzzle() {
        val game = startApp().newGame("Hard")
        game.tap(game.autoRect)
        assertEquals(game.solution.toList(), game.values.toList())
        assertTrue("Sudoku solved" in game.drawn().first)
    }

    @Test
    fun pauseHidesTheBoardAndStopsTheTimerUntilATap() {
        val game = startApp().newGame("Easy")
        idle(10)
        game.tap(game.pauseRect)
        val (texts, cells) = game.drawn()
        assertTrue("Pause" in texts && "Tap to continue" in texts)
        assertTrue(cells.isEmpty())
        idle(30)
        game.tap(game.boardRect.centerX(), game.boardRect.centerY())
        idle(5)
        // 10 seconds before the pause plus 5 after it give 15; the 30 paused seconds do not count.
        assertEquals(15L, game.elapsedMillis() / 1000)
    }

    @Test
    fun leavingForSettingsAndBackKeepsTheSameRunningGame() {
        val activity = startApp()
        val game = activity.newGame("Easy")
        val cell = game.emptyCells().first()
        game.enter(cell, game.solution[cell])
        idle(3)
        game.tap(game.settingsRect)
        assertNotNull(activity.screen().findText("Settings"))
        idle(20)
        clickText(activity.screen(), "← Back")
        assertEquals(game, activity.gameView())
        assertEquals(game.solution[cell], game.values[cell])
        // The 20 seconds spent in settings do not count.
        assertEquals(3L, game.elapsedMillis() / 1000)

        // After a game, back on the start screen, settings opened from there returns to the start
        // screen.
        game.tap(game.backRect)
        clickText(activity.screen(), "⚙")
        clickText(activity.screen(), "← Back")
        assertNotNull(activity.screen().findText("Easy"))
    }
}
