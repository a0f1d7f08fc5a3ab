/*
 * Robolectric tests that drive MainActivity through its real views. Each test starts the activity,
 * clicks views found by their shown text, and checks three things: the texts shown, the values in
 * the shared preferences, and the settings a started game receives. Preferences must be written
 * before startApp, because the activity reads them when it starts.
 */
package de.bradanex.sudoku

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startScreenShowsItsPartsWithTheSavedSettings() {
        // commit writes synchronously, so the values are stored before startApp runs.
        prefs().edit().putString("language", "de").putInt("accent_index", 2).putBoolean("sound_enabled", false)
            .putInt("max_mistakes", 5).putInt("assist_level", 1).commit()
        val activity = startApp()
        // With "de" saved, the labels come out in German, and the German label starts the game
        // below.
        for (text in listOf("Sudoku", "⚙", "Leicht", "Mittel", "Schwer", "Danke sagen!", "© 2026 M.Mustermann – Sudoku")) {
            assertNotNull(text, activity.screen().findText(text))
        }
        val game = activity.newGame("Leicht")
        assertEquals(listOf(2, false, 5, 1), listOf(game.accentIndex, game.soundEnabled, game.maxMistakes, game.assistLevel))
    }

    @Test
    fun settingsAreSavedShownHandedToTheGameAndKeptAfterRestart() {
        var activity = startApp()
        clickText(activity.screen(), "⚙")
        // Clicking the sound row flips it to off.
        clickText(activity.screen(), "Sound: On")
        // Nine presses raise the lives limit to the 10 that the game below is expected to receive.
        repeat(9) { clickText(activity.screen(), "+") }
        clickText(activity.screen(), "0 off")
        // Clicks the fourth clickable plain View on the settings screen; the game below is
        // expected to get accent index 3 from it.
        activity.screen().allViews().filter { it.javaClass == View::class.java && it.hasOnClickListeners() }[3].performClick()
        clickText(activity.screen(), "← Back")
        val game = activity.newGame("Easy")
        assertEquals(listOf(3, false, 10, 0), listOf(game.accentIndex, game.soundEnabled, game.maxMistakes, game.assistLevel))

        activity = startApp()
        clickText(activity.screen(), "⚙")
        for (text in listOf("Sound: Off", "10", "Off: Only the active cell is highlighted.")) assertNotNull(text, activity.screen().findText(text))
        // Eleven presses from 10 would pass zero, yet 1 is shown and stored, so the limit stops at
        // 1.
        repeat(11) { clickText(activity.screen(), "−") }
        assertNotNull(activity.screen().findText("1"))
        assertEquals(1, prefs().getInt("max_mistakes", 0))
    }

    @Test
    fun languageSwitchesTextsAndDirectionAndTheSystemRowRemovesIt() {
        val activity = startApp()
        clickText(activity.screen(), "⚙")
        clickText(activity.screen(), "🌐 SYS")
        // The language picker is a dialog, so its rows are searched in the dialog's window rather
        // than the activity screen.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        for (text in listOf("System language") + LANGUAGE_OPTIONS.map { it.label }) assertNotNull(text, dialog.findText(text))
        clickText(dialog, "العربية")
        assertEquals("ar", prefs().getString("language", null))
        assertNotNull(activity.screen().findText("الإعدادات"))
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.screen().findText("الإعدادات")!!.layoutDirection)

        clickText(activity.screen(), "🌐 AR")
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "لغة النظام")
        // The system row removes the key instead of storing a code, and the texts fall back to
        // English, left to right.
        assertFalse(prefs().contains("language"))
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.screen().findText("Settings")!!.layoutDirection)
    }

    @Test
    fun supportPageOpensItsLinkAndReturnsToTheScreenThatOpenedIt() {
        val activity = startApp()
        clickText(activity.screen(), "...buy the creator a drink.")
        clickText(activity.screen(), "PayPal")
        // Robolectric records the started intent instead of opening it, so its action and data can
        // be read back.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(SUPPORT_OPTIONS[0].url, intent.dataString)
        clickText(activity.screen(), "← Back")
        assertNotNull(activity.screen().findText("Easy"))

        clickText(activity.screen(), "⚙")
        assertNotNull(activity.screen().findText("Version: 1.0"))
        assertNotNull(activity.screen().findText(t("privacy_text")))
        clickText(activity.screen(), "...buy the creator a drink.")
        clickText(activity.screen(), "← Back")
        assertNotNull(activity.screen().findText("Settings"))
        // Back from a support page opened in settings returns to settings, not to the start
        // screen.
        assertNull(activity.screen().findText("Easy"))
    }
}
