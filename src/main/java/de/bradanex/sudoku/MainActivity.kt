/*
 * Runs a Sudoku app whose screens are all built in code. MainActivity swaps a start page, a
 * settings page and a support page inside one FrameLayout, while SudokuGameView draws and plays
 * the puzzle on a Canvas. Settings are read from SharedPreferences in onCreate, kept in activity
 * fields, written back on each change and pushed into the game view through updateGameSettings.
 * Every text comes from TEXTS through t(), which reads the global APP_LANGUAGE, so that value must
 * be set before any screen is built, and a page is rebuilt after each change so new texts, colours
 * and values show. The game view builds a full grid by random backtracking, empties cells while a
 * solution counter still finds exactly one solution, and then times the game, counts mistakes and
 * stores best times per difficulty in the same preferences file.
 */
package de.bradanex.sudoku

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/**
 * Hosts every screen in one activity. Each show*Screen method clears root and builds its page
 * again from the current fields, so a setting is changed by updating a field, saving it and
 * calling the show method again.
 */
class MainActivity : Activity() {
    /**
     * Preferences file holding all settings; the game view opens the same file for its best times.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Only container set as content view; every screen change replaces its children.
     */
    private lateinit var root: FrameLayout
    /**
     * Created once in onCreate and reused for every game, so it keeps its puzzle and timer while
     * other pages are shown.
     */
    private lateinit var gameView: SudokuGameView

    /**
     * Language code chosen by the user, or null to follow the device language; it is only ever
     * null or a code in SUPPORTED_LANGUAGES.
     */
    private var languageOverride: String? = null
    /**
     * Index into ACCENT_COLORS, kept within its bounds when loaded.
     */
    private var accentIndex = 0
    private var soundEnabled = true
    /**
     * Number of wrong entries that ends a game, between MIN_MAX_MISTAKES and MAX_MAX_MISTAKES.
     */
    private var maxMistakesSetting = DEFAULT_MAX_MISTAKES
    /**
     * Highlight level 0, 1 or 2, as drawn by SudokuGameView.drawBoard.
     */
    private var assistLevel = DEFAULT_ASSIST_LEVEL

    /**
     * Set when settings were opened from the game, so the settings back label returns to the game
     * and not to the start page.
     */
    private var settingsOpenedFromGame = false
    /**
     * Set when the support page was opened from settings, so its back label returns there rather
     * than to the start page.
     */
    private var supportOpenedFromSettings = false

    /**
     * Shared palette for the built pages; the game view keeps its own copies of some of these
     * colours.
     */
    private val appBg = Color.rgb(246, 246, 246)
    private val darkText = Color.rgb(35, 35, 35)
    private val midText = Color.rgb(90, 90, 90)
    private val lightText = Color.rgb(150, 150, 150)
    private val cardBg = Color.WHITE
    private val cardBorder = Color.rgb(230, 230, 230)
    private val softGray = Color.rgb(235, 235, 235)
    /**
     * Reads accentIndex on every call, so each element built after a swatch tap picks up the new
     * colour.
     */
    private fun getAccent() = ACCENT_COLORS[accentIndex]

    /**
     * Loads and clamps every setting before anything is drawn, so corrupt or outdated stored
     * values cannot reach array lookups or the game view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A stored code that is no longer in SUPPORTED_LANGUAGES is treated as no choice, so the
        // app falls back to the device language.
        languageOverride = prefs.getString(PREF_LANGUAGE, null)?.takeIf { it in SUPPORTED_LANGUAGES }
        // Must come before any t() or isAppRtl() call, because both read this global.
        APP_LANGUAGE = resolveAppLanguage(languageOverride)
        // Example: a stored 9 with six accent colours becomes 5, so ACCENT_COLORS[accentIndex]
        // never goes out of range.
        accentIndex = prefs.getInt(PREF_ACCENT_INDEX, 0).coerceIn(0, ACCENT_COLORS.lastIndex)
        soundEnabled = prefs.getBoolean(PREF_SOUND_ENABLED, true)
        // Example: a stored 0 becomes 1 and a stored 15 becomes 10.
        maxMistakesSetting = prefs.getInt(PREF_MAX_MISTAKES, DEFAULT_MAX_MISTAKES).coerceIn(MIN_MAX_MISTAKES, MAX_MAX_MISTAKES)
        assistLevel = prefs.getInt(PREF_ASSIST_LEVEL, DEFAULT_ASSIST_LEVEL).coerceIn(0, 2)

        root = FrameLayout(this)
        // Mirrors the whole page tree for right-to-left languages; it is set again whenever the
        // language changes.
        root.layoutDirection = if (isAppRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setContentView(root)

        // The callbacks set the navigation flags before switching pages, so the back labels on the
        // settings page know where to return.
        gameView = SudokuGameView(
            this,
            onOpenSettings = {
                settingsOpenedFromGame = true
                showSettingsScreen()
            },
            onBackToMenu = {
                settingsOpenedFromGame = false
                showStartScreen()
            }
        )

        // Needs gameView to exist first; it copies the loaded settings into the view before the
        // first game starts.
        updateGameSettings()
        showStartScreen()
    }

    /**
     * Releases the sound pool and stops the game timer before the activity goes away.
     */
    override fun onDestroy() {
        gameView.releaseResources()
        super.onDestroy()
    }

    /**
     * Builds the start page: title, settings gear, one button per difficulty, the support card and
     * the footer.
     */
    private fun showStartScreen() {
        // Removing the game view here also detaches it from the window, which stops its timer.
        root.removeAllViews()
        // A settings page opened from here must return to the start page.
        settingsOpenedFromGame = false

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        // Stretches the content to at least the screen height so the centred page does not sit in
        // a short block at the top.
        scroll.isFillViewport = true

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER_HORIZONTAL
        // Side padding shrinks on compact screens; the larger top padding pushes the title down
        // from the status area.
        page.setPadding(pageSidePadding(), dp(58f), pageSidePadding(), dp(22f))
        scroll.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val header = FrameLayout(this)
        header.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        val title = TextView(this)
        title.text = t("app_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 38f)
        title.gravity = Gravity.CENTER
        header.addView(title, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))

        val settingsButton = TextView(this)
        settingsButton.text = "⚙"
        settingsButton.setTextColor(Color.rgb(140, 140, 140))
        setSp(settingsButton, 28f)
        settingsButton.gravity = Gravity.CENTER
        settingsButton.setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
        settingsButton.setOnClickListener {
            settingsOpenedFromGame = false
            showSettingsScreen()
        }

        // A 54dp square pinned to the END edge, so in right-to-left layout it moves to the left of
        // the title.
        val buttonParams = FrameLayout.LayoutParams(dp(54f), dp(54f), Gravity.END or Gravity.CENTER_VERTICAL)
        header.addView(settingsButton, buttonParams)

        page.addView(header)

        // Compact screens get tighter vertical gaps so the three buttons and the support card fit
        // with less scrolling.
        addSpacer(page, if (isCompactUi()) 30f else 44f)
        page.addView(startButton(Difficulty.EASY))
        addSpacer(page, 14f)
        page.addView(startButton(Difficulty.MEDIUM))
        addSpacer(page, 14f)
        page.addView(startButton(Difficulty.HARD))

        addSpacer(page, if (isCompactUi()) 24f else 34f)
        // Opened from the start page, the support page's back label returns to the start page.
        page.addView(supportCard {
            supportOpenedFromSettings = false
            showSupportScreen()
        })
        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Puts the existing game view back on screen without starting a new game; the puzzle and timer
     * state stay as they were.
     */
    private fun showGameScreen() {
        root.removeAllViews()
        // Pushes settings again so changes made on the settings page show in the game.
        updateGameSettings()
        // addView fails if the view still has a parent, so the view is detached from any other
        // parent first.
        if (gameView.parent != null) {
            (gameView.parent as ViewGroup).removeView(gameView)
        }
        root.addView(gameView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Forces a redraw so the view paints with the latest settings and language.
        gameView.invalidate()
    }

    /**
     * Rebuilt from scratch after every change on it, so selected states, values and texts are read
     * fresh from the fields.
     */
    private fun showSettingsScreen() {
        root.removeAllViews()

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        // The settings page is usually taller than the screen, so the content keeps its natural
        // height and scrolls.
        scroll.isFillViewport = false

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(pageSidePadding(), dp(28f), pageSidePadding(), dp(28f))
        scroll.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        page.addView(backText())
        addSpacer(page, 26f)

        page.addView(settingsHeader())
        addSpacer(page, 28f)

        page.addView(soundCard())
        addSpacer(page, 22f)
        page.addView(livesCard())
        addSpacer(page, 22f)
        page.addView(assistCard())
        addSpacer(page, 22f)
        page.addView(colorCard())
        addSpacer(page, 26f)
        // From settings the support page returns to settings; settingsOpenedFromGame is left
        // untouched, so game, settings, support, back, back ends in the game again.
        page.addView(supportCard {
            supportOpenedFromSettings = true
            showSupportScreen()
        })
        addSpacer(page, 20f)
        page.addView(infoCard())
        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Title and language button share one FrameLayout, so they overlap and the title needs padding
     * to stay clear.
     */
    private fun settingsHeader(): FrameLayout {
        val header = FrameLayout(this)
        header.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        val title = TextView(this)
        title.text = t("settings_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 34f)
        title.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        // Right padding of 108dp keeps the title text out of the strip where, in left-to-right
        // layout, the language button sits.
        title.setPadding(0, 0, dp(108f), 0)

        header.addView(title, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))

        val languageButton = TextView(this)
        languageButton.text = "🌐 ${currentLanguageShortLabel()}"
        languageButton.setTextColor(midText)
        languageButton.typeface = Typeface.DEFAULT_BOLD
        setSp(languageButton, 15f)
        languageButton.gravity = Gravity.CENTER
        languageButton.background = rounded(softGray, 18f)
        languageButton.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        languageButton.minHeight = dp(42f)
        languageButton.minWidth = dp(82f)
        languageButton.setOnClickListener {
            showLanguageDialog()
        }

        header.addView(languageButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END))

        return header
    }

    /**
     * Returns the two-letter badge of the chosen language, or "SYS" while the device language is
     * followed.
     */
    private fun currentLanguageShortLabel(): String {
        val selected = languageOverride
        if (selected != null) {
            // The "SYS" fallback here covers a code that has no entry in LANGUAGE_OPTIONS.
            return LANGUAGE_OPTIONS.firstOrNull { it.code == selected }?.shortLabel ?: "SYS"
        }

        return "SYS"
    }

    /**
     * Lists "system language" first and then every LANGUAGE_OPTIONS entry; picking a row saves the
     * choice, applies it and rebuilds the settings page behind the closed dialog.
     */
    private fun showLanguageDialog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(t("language_select_title"))

        val scroll = ScrollView(this)
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(dp(18f), dp(10f), dp(18f), dp(10f))
        scroll.addView(container)

        // Marked as selected only while no language has been chosen.
        container.addView(
            languageOptionRow(
                iconText = "🌐",
                labelText = t("language_system"),
                selected = languageOverride == null
            ) {
                // Clearing the field and removing the key makes the next onCreate detect the
                // device language again.
                languageOverride = null
                prefs.edit().remove(PREF_LANGUAGE).apply()
                // Recomputed before the layout direction and the page rebuild, since both read
                // APP_LANGUAGE.
                APP_LANGUAGE = resolveAppLanguage(languageOverride)
                // A direction change needs to be set on root here; pages built afterwards inherit
                // it.
                root.layoutDirection = if (isAppRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                // The setters invalidate the game view, so its canvas texts redraw in the new
                // language too.
                updateGameSettings()
                dialog.dismiss()
                // The page is rebuilt so its texts and the language badge show the new choice.
                showSettingsScreen()
            }
        )

        // A spacer goes before each option, which leaves a gap between every pair of rows
        // including the system row.
        for (option in LANGUAGE_OPTIONS) {
            addSpacer(container, 8f)
            container.addView(
                languageOptionRow(
                    iconText = option.shortLabel,
                    labelText = option.label,
                    selected = languageOverride == option.code
                ) {
                    languageOverride = option.code
                    prefs.edit().putString(PREF_LANGUAGE, option.code).apply()
                    APP_LANGUAGE = resolveAppLanguage(languageOverride)
                    root.layoutDirection = if (isAppRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                    updateGameSettings()
                    dialog.dismiss()
                    showSettingsScreen()
                }
            )
        }

        dialog.setView(scroll)
        dialog.show()
    }

    /**
     * Builds one tappable row of the language dialog; a selected row is filled with the accent
     * colour and shows white text.
     */
    private fun languageOptionRow(
        iconText: String,
        labelText: String,
        selected: Boolean,
        click: () -> Unit
    ): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // The border matches the fill when selected, so only unselected rows show the light
        // outline.
        row.background = rounded(
            if (selected) getAccent() else Color.WHITE,
            18f,
            if (selected) getAccent() else cardBorder,
            1f
        )
        row.setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        row.setOnClickListener { click() }

        val iconBadge = TextView(this)
        iconBadge.text = iconText
        iconBadge.setTextColor(if (selected) Color.WHITE else getAccent())
        iconBadge.typeface = Typeface.DEFAULT_BOLD
        setSp(iconBadge, 16f)
        iconBadge.gravity = Gravity.CENTER
        row.addView(iconBadge, LinearLayout.LayoutParams(dp(44f), WRAP_CONTENT))

        addHorizontalSpacer(row, 10f)

        val label = TextView(this)
        label.text = labelText
        label.setTextColor(if (selected) Color.WHITE else darkText)
        label.typeface = Typeface.DEFAULT_BOLD
        setSp(label, 17f)
        // Zero width with weight 1 makes the label take all space left after the badge and spacer.
        row.addView(label, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        return row
    }

    /**
     * Shows the support texts and one tappable card per SUPPORT_OPTIONS entry; tapping a card
     * hands its url to another app.
     */
    private fun showSupportScreen() {
        root.removeAllViews()

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        scroll.isFillViewport = false

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(pageSidePadding(), dp(28f), pageSidePadding(), dp(28f))
        scroll.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Uses its own back label because it returns by supportOpenedFromSettings, not by
        // settingsOpenedFromGame.
        page.addView(supportBackText())
        addSpacer(page, 26f)

        val supportTitle = TextView(this)
        supportTitle.text = t("support_title")
        supportTitle.setTextColor(darkText)
        supportTitle.typeface = Typeface.DEFAULT_BOLD
        setSp(supportTitle, 34f)
        page.addView(supportTitle)

        addSpacer(page, 16f)

        val supportText = TextView(this)
        supportText.text = t("support_page_text")
        supportText.setTextColor(midText)
        setSp(supportText, 16f)
        supportText.setLineSpacing(dp(2f).toFloat(), 1f)
        page.addView(supportText)

        addSpacer(page, 18f)

        val supportNote = TextView(this)
        supportNote.text = t("support_page_note")
        supportNote.setTextColor(midText)
        setSp(supportNote, 13f)
        supportNote.setLineSpacing(dp(2f).toFloat(), 1f)
        page.addView(supportNote)

        addSpacer(page, 24f)

        // A spacer goes only between cards, not before the first.
        SUPPORT_OPTIONS.forEachIndexed { index, option ->
            if (index > 0) addSpacer(page, 14f)
            page.addView(supportOptionCard(option))
        }

        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Back label for the support page; its target depends on where the page was opened from.
     */
    private fun supportBackText(): TextView {
        val back = TextView(this)
        back.text = t("back_label")
        back.setTextColor(getAccent())
        back.typeface = Typeface.DEFAULT_BOLD
        setSp(back, 24f)
        back.setPadding(0, dp(8f), 0, dp(8f))
        back.setOnClickListener {
            // Returning to settings rebuilds that page, whose own back label still follows
            // settingsOpenedFromGame.
            if (supportOpenedFromSettings) showSettingsScreen() else showStartScreen()
        }
        return back
    }

    /**
     * Back label for the settings page: returns to the running game when settings were opened from
     * it, else to the start page.
     */
    private fun backText(): TextView {
        val back = TextView(this)
        back.text = t("back_label")
        back.setTextColor(getAccent())
        back.typeface = Typeface.DEFAULT_BOLD
        setSp(back, 24f)
        back.setPadding(0, dp(8f), 0, dp(8f))
        back.setOnClickListener {
            if (settingsOpenedFromGame) showGameScreen() else showStartScreen()
        }
        return back
    }

    /**
     * Builds a full-width button that starts a new game of the given difficulty.
     */
    private fun startButton(difficulty: Difficulty): TextView {
        val button = TextView(this)
        button.text = difficultyLabel(difficulty)
        button.setTextColor(Color.WHITE)
        button.typeface = Typeface.DEFAULT_BOLD
        setSp(button, 20f)
        button.gravity = Gravity.CENTER
        button.minHeight = dp(56f)
        button.background = rounded(getAccent(), 28f)
        button.setPadding(dp(18f), dp(13f), dp(18f), dp(13f))
        button.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        button.setOnClickListener {
            // The puzzle is generated inside this click handler before the game screen is shown,
            // so the view never appears with the previous board.
            gameView.startNewGame(difficulty)
            showGameScreen()
        }
        return button
    }

    /**
     * The whole card is the click target; the pill on the right only shows the current state.
     */
    private fun soundCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL

        val title = TextView(this)
        title.text = t("sound_label")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 21f)
        card.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        // The pill reads, for example, "Sound: On" in English, with the accent fill when on and
        // grey when off.
        val toggleLabel = t(if (soundEnabled) "sound_on" else "sound_off")
        val toggle = TextView(this)
        toggle.text = "${t("sound_label")}: ${toggleLabel}"
        toggle.setTextColor(if (soundEnabled) Color.WHITE else midText)
        toggle.typeface = Typeface.DEFAULT_BOLD
        setSp(toggle, 15f)
        toggle.gravity = Gravity.CENTER
        toggle.minWidth = dp(96f)
        toggle.background = rounded(if (soundEnabled) getAccent() else softGray, 20f)
        toggle.setPadding(dp(14f), dp(9f), dp(14f), dp(9f))
        card.addView(toggle)

        // Each tap flips the flag, saves it, pushes it to the game view and rebuilds the page to
        // show the new state.
        card.setOnClickListener {
            soundEnabled = !soundEnabled
            prefs.edit().putBoolean(PREF_SOUND_ENABLED, soundEnabled).apply()
            updateGameSettings()
            showSettingsScreen()
        }

        return card
    }

    /**
     * Shows the mistake limit between minus and plus buttons; the value is applied to the game
     * view at once.
     */
    private fun livesCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL

        val title = TextView(this)
        title.text = t("lives_label")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 21f)
        card.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        val minus = smallSettingButton("−") {
            // At the lower bound a tap does nothing, not even a rebuild; lowering the value
            // mid-game only changes the lives shown until the next wrong entry is checked against
            // it.
            if (maxMistakesSetting > MIN_MAX_MISTAKES) {
                maxMistakesSetting--
                prefs.edit().putInt(PREF_MAX_MISTAKES, maxMistakesSetting).apply()
                updateGameSettings()
                showSettingsScreen()
            }
        }
        card.addView(minus)

        addHorizontalSpacer(card, 10f)

        val value = TextView(this)
        value.text = maxMistakesSetting.toString()
        value.setTextColor(darkText)
        value.typeface = Typeface.DEFAULT_BOLD
        setSp(value, 20f)
        value.gravity = Gravity.CENTER
        value.minWidth = dp(32f)
        card.addView(value)

        addHorizontalSpacer(card, 10f)

        val plus = smallSettingButton("+") {
            // At MAX_MAX_MISTAKES further taps are ignored in the same way.
            if (maxMistakesSetting < MAX_MAX_MISTAKES) {
                maxMistakesSetting++
                prefs.edit().putInt(PREF_MAX_MISTAKES, maxMistakesSetting).apply()
                updateGameSettings()
                showSettingsScreen()
            }
        }
        card.addView(plus)

        return card
    }

    /**
     * Three equal buttons for highlight levels 0 to 2, with a text below that describes the chosen
     * level.
     */
    private fun assistCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        val title = TextView(this)
        title.text = t("assist_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 21f)
        card.addView(title)

        addSpacer(card, 12f)

        val levelRow = LinearLayout(this)
        levelRow.orientation = LinearLayout.HORIZONTAL
        levelRow.gravity = Gravity.CENTER

        // Level numbers match assistLevel values, so the stored int and the button index stay in
        // step.
        levelRow.addView(assistLevelButton(0, "0", t("assist_level_off")))
        addHorizontalSpacer(levelRow, 8f)
        levelRow.addView(assistLevelButton(1, "1", t("assist_level_half")))
        addHorizontalSpacer(levelRow, 8f)
        levelRow.addView(assistLevelButton(2, "2", t("assist_level_full")))

        card.addView(levelRow)

        addSpacer(card, 10f)

        val description = TextView(this)
        description.text = assistDescription()
        description.setTextColor(midText)
        setSp(description, 14f)
        description.setLineSpacing(dp(2f).toFloat(), 1f)
        card.addView(description)

        return card
    }

    /**
     * The button whose level equals assistLevel is filled with the accent colour.
     */
    private fun assistLevelButton(level: Int, number: String, label: String): TextView {
        val selected = assistLevel == level
        val button = TextView(this)
        button.text = "$number $label"
        button.setTextColor(if (selected) Color.WHITE else midText)
        button.typeface = Typeface.DEFAULT_BOLD
        setSp(button, 15f)
        button.gravity = Gravity.CENTER
        button.background = rounded(if (selected) getAccent() else softGray, 20f)
        button.minHeight = dp(42f)
        button.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        // Width 0 with weight 1 gives the three buttons equal shares of the row.
        button.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        // Saves the level, pushes it to the game view and rebuilds the page so the selection and
        // description update.
        button.setOnClickListener {
            assistLevel = level
            prefs.edit().putInt(PREF_ASSIST_LEVEL, assistLevel).apply()
            updateGameSettings()
            showSettingsScreen()
        }
        return button
    }

    /**
     * Any value other than 1 or 2, including 0, shows the "off" description.
     */
    private fun assistDescription(): String {
        return when (assistLevel) {
            1 -> t("assist_description_half")
            2 -> t("assist_description_full")
            else -> t("assist_description_off")
        }
    }

    /**
     * Small square accent button used for the minus and plus controls.
     */
    private fun smallSettingButton(label: String, click: () -> Unit): TextView {
        val button = TextView(this)
        button.text = label
        button.setTextColor(Color.WHITE)
        button.typeface = Typeface.DEFAULT_BOLD
        setSp(button, 18f)
        button.gravity = Gravity.CENTER
        button.background = rounded(getAccent(), 18f)
        button.minWidth = dp(42f)
        button.minHeight = dp(42f)
        button.setPadding(dp(8f), dp(6f), dp(8f), dp(6f))
        button.setOnClickListener { click() }
        return button
    }

    /**
     * Card holding the accent colour choice.
     */
    private fun colorCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        card.addView(sectionTitle(t("color_label")))
        addSpacer(card, 12f)
        card.addView(colorSwatches())

        return card
    }

    /**
     * One square swatch per ACCENT_COLORS entry; the swatch index is what gets stored.
     */
    private fun colorSwatches(): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        row.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        for (index in ACCENT_COLORS.indices) {
            val swatch = View(this)
            // The selected swatch gets a 3dp dark border, the others a 1dp light one.
            swatch.background = rounded(
                ACCENT_COLORS[index],
                8f,
                if (index == accentIndex) darkText else cardBorder,
                if (index == accentIndex) 3f else 1f
            )
            // The new accent is saved, pushed to the game view and shown by rebuilding, since
            // every button built here read the old colour.
            swatch.setOnClickListener {
                accentIndex = index
                prefs.edit().putInt(PREF_ACCENT_INDEX, accentIndex).apply()
                updateGameSettings()
                showSettingsScreen()
            }

            // Each swatch is 46dp wide with 6dp on each side, so six swatches take 348dp of row
            // width.
            val params = LinearLayout.LayoutParams(dp(46f), dp(46f))
            params.leftMargin = dp(6f)
            params.rightMargin = dp(6f)
            row.addView(swatch, params)
        }

        return row
    }

    /**
     * Card with the app version and the privacy text.
     */
    private fun infoCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        val version = TextView(this)
        // The label comes from TEXTS and the value from the package manager.
        version.text = "${t("version_label")} ${getVersionName()}"
        version.setTextColor(midText)
        version.typeface = Typeface.DEFAULT_BOLD
        setSp(version, 18f)
        card.addView(version)

        addSpacer(card, 12f)

        val privacy = TextView(this)
        privacy.text = t("privacy_text")
        privacy.setTextColor(midText)
        setSp(privacy, 15f)
        privacy.setLineSpacing(dp(2f).toFloat(), 1f)
        card.addView(privacy)

        return card
    }

    /**
     * The caller passes the action, which lets it set the navigation flag that decides where the
     * support page's back label returns.
     */
    private fun supportCard(openSupportPage: () -> Unit): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        val title = TextView(this)
        title.text = t("support_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 18f)
        card.addView(title)

        addSpacer(card, 8f)

        val text = TextView(this)
        text.text = t("support_text")
        text.setTextColor(midText)
        setSp(text, 14f)
        text.setLineSpacing(dp(2f).toFloat(), 1f)
        card.addView(text)

        addSpacer(card, 18f)

        // The button only forwards to the caller's action; the card itself has no click listener.
        card.addView(actionButton(t("support_button_text")) { openSupportPage() })

        return card
    }

    /**
     * Row for one support option: icon, title and subtitle resolved through t(), and a chevron.
     */
    private fun supportOptionCard(option: SupportOption): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        // The whole card is the tap target and opens the option's url.
        card.setOnClickListener { openSupportLink(option.url) }

        val icon = TextView(this)
        icon.text = option.icon
        setSp(icon, 28f)
        icon.gravity = Gravity.CENTER
        card.addView(icon, LinearLayout.LayoutParams(dp(44f), WRAP_CONTENT))

        addHorizontalSpacer(card, 14f)

        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL

        val label = TextView(this)
        label.text = t(option.titleKey)
        label.setTextColor(darkText)
        label.typeface = Typeface.DEFAULT_BOLD
        setSp(label, 17f)
        texts.addView(label)

        addSpacer(texts, 3f)

        val subtitle = TextView(this)
        subtitle.text = t(option.subtitleKey)
        subtitle.setTextColor(midText)
        setSp(subtitle, 14f)
        subtitle.setLineSpacing(dp(2f).toFloat(), 1f)
        texts.addView(subtitle)

        card.addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        val chevron = TextView(this)
        chevron.text = "›"
        chevron.setTextColor(getAccent())
        chevron.typeface = Typeface.DEFAULT_BOLD
        setSp(chevron, 26f)
        chevron.gravity = Gravity.CENTER
        card.addView(chevron, LinearLayout.LayoutParams(dp(28f), WRAP_CONTENT))

        return card
    }

    /**
     * Full-width accent button with rounded ends.
     */
    private fun actionButton(label: String, click: () -> Unit): TextView {
        val button = TextView(this)
        button.text = label
        button.setTextColor(Color.WHITE)
        button.typeface = Typeface.DEFAULT_BOLD
        setSp(button, 18f)
        button.gravity = Gravity.CENTER
        button.background = rounded(getAccent(), 28f)
        button.minHeight = dp(56f)
        button.setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        button.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        button.setOnClickListener { click() }
        return button
    }

    /**
     * Bold 18sp heading used at the top of cards.
     */
    private fun sectionTitle(text: String): TextView {
        val title = TextView(this)
        title.text = text
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 18f)
        return title
    }

    /**
     * Fixed footer line shown at the bottom of each page; its text does not pass through t().
     */
    private fun footerText(): TextView {
        val footer = TextView(this)
        footer.text = "© 2026 M.Mustermann – Sudoku"
        footer.setTextColor(lightText)
        setSp(footer, 14f)
        footer.gravity = Gravity.CENTER
        footer.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        return footer
    }

    /**
     * Common white card with 20dp rounded corners and a 1dp border; it starts vertical and callers
     * change the orientation as needed.
     */
    private fun cardContainer(): LinearLayout {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = rounded(cardBg, 20f, cardBorder, 1f)
        container.setPadding(dp(18f), dp(16f), dp(18f), dp(16f))
        container.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        return container
    }

    /**
     * Radius and stroke width are given in dp and converted with dp(), which truncates to whole
     * pixels.
     */
    private fun rounded(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeWidthDp: Float = 0f): GradientDrawable {
        val gradient = GradientDrawable()
        gradient.shape = GradientDrawable.RECTANGLE
        gradient.cornerRadius = dp(radiusDp).toFloat()
        gradient.setColor(color)
        // The stroke is added only when both a colour and a positive width are given, so a plain
        // fill needs neither.
        if (strokeColor != null && strokeWidthDp > 0f) {
            gradient.setStroke(dp(strokeWidthDp), strokeColor)
        }
        return gradient
    }

    /**
     * Copies all four settings into the game view; called after every change and before the game
     * screen is shown.
     */
    private fun updateGameSettings() {
        gameView.setAccentIndex(accentIndex)
        gameView.setSoundEnabled(soundEnabled)
        gameView.setMaxMistakes(maxMistakesSetting)
        gameView.setAssistLevel(assistLevel)
    }

    /**
     * ACTION_VIEW lets the system pick a browser or another app for the url.
     */
    private fun openSupportLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If starting the activity throws, for example when no app handles the link, the exception
        // is dropped and the current page stays.
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the package's version name, or "1.0" when it is null or cannot be read.
     */
    private fun getVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Narrow screens below 360dp or a font scale of 1.3 and above get tighter spacing.
     */
    private fun isCompactUi(): Boolean = resources.configuration.screenWidthDp < 360 || resources.configuration.fontScale >= 1.3f

    /**
     * Side padding: 22dp on compact screens, 28dp otherwise.
     */
    private fun pageSidePadding(): Int = dp(if (isCompactUi()) 22f else 28f)

    /**
     * Sizes are in sp so they follow the user's font scale; the text direction is set from the app
     * language, so every view styled through here reads right to left for Arabic.
     */
    private fun setSp(textView: TextView, value: Float) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
        textView.textDirection = if (isAppRtl()) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }

    /**
     * Fixed-height empty view used as vertical spacing in a LinearLayout.
     */
    private fun addSpacer(parent: LinearLayout, heightDp: Float) {
        parent.addView(View(this), LinearLayout.LayoutParams(MATCH_PARENT, dp(heightDp)))
    }

    private fun addHorizontalSpacer(parent: LinearLayout, widthDp: Float) {
        // Width in dp and a height of 1 pixel; the view has no background, so it only adds
        // horizontal space.
        parent.addView(View(this), LinearLayout.LayoutParams(dp(widthDp), 1))
    }

    /**
     * Truncates toward zero: 46dp at density 2.625 is 120.75 and becomes 120 pixels.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()
}

/**
 * Preference file and keys shared by MainActivity and SudokuGameView; renaming a key makes the
 * stored value unreachable.
 */
private const val PREFS_NAME = "sudoku_prefs"
private const val PREF_ACCENT_INDEX = "accent_index"
private const val PREF_LANGUAGE = "language"
private const val PREF_SOUND_ENABLED = "sound_enabled"
private const val PREF_ASSIST_LEVEL = "assist_level"
private const val PREF_MAX_MISTAKES = "max_mistakes"
/**
 * Default highlight level 2 marks row, column and matching digits; a new install allows 3
 * mistakes.
 */
private const val DEFAULT_ASSIST_LEVEL = 2
private const val DEFAULT_MAX_MISTAKES = 3
/**
 * Bounds for the mistake limit, used both when loading and by the minus and plus buttons.
 */
private const val MIN_MAX_MISTAKES = 1
private const val MAX_MAX_MISTAKES = 10
/**
 * When true the Auto fill control is laid out, drawn and tappable; when false only four controls
 * share the row and autoRect stays empty.
 */
private const val DEV_FINISH_ENABLED = true

private const val COPYRIGHT_TEXT = "© 2026 M.Muster – Sudoku"

/* =========================
   Sprache / Text
   ========================= */

internal val LANGUAGE_OPTIONS = listOf(
    LanguageOption("de", "Deutsch", "DE"),
    LanguageOption("en", "English", "EN"),
    LanguageOption("fr", "Français", "FR"),
    LanguageOption("es", "Español", "ES"),
    LanguageOption("it", "Italiano", "IT"),
    LanguageOption("nl", "Nederlands", "NL"),
    LanguageOption("ar", "العربية", "AR")
)

/**
 * Used to check both a stored language choice and the detected device language.
 */
internal val SUPPORTED_LANGUAGES = LANGUAGE_OPTIONS.map { it.code }.toSet()

/**
 * Global current language read by t() and isAppRtl() from both classes; it stays "en" until
 * onCreate sets it.
 */
internal var APP_LANGUAGE = "en"

/**
 * Uses only the language part of the default locale: "de-AT" gives "de", and an unsupported
 * "pt-BR" gives "en".
 */
private fun detectAppLanguage(): String {
    val language = Locale.getDefault().language.lowercase(Locale.ROOT)
    return if (SUPPORTED_LANGUAGES.contains(language)) language else "en"
}

/**
 * A valid stored choice wins; null or an unknown code falls back to the device language, so the
 * result is always a supported code.
 */
internal fun resolveAppLanguage(languageOverride: String?): String {
    return if (languageOverride != null && SUPPORTED_LANGUAGES.contains(languageOverride)) {
        languageOverride
    } else {
        detectAppLanguage()
    }
}

/**
 * Only Arabic switches layout and text direction to right to left.
 */
internal fun isAppRtl(): Boolean = APP_LANGUAGE == "ar"

/**
 * Each option's titleKey and subtitleKey are TEXTS keys, its url is opened by openSupportLink and
 * its icon is shown as text.
 */
internal val SUPPORT_OPTIONS = listOf(
    SupportOption(
        "support_option_paypal_title",
        "support_option_paypal_subtitle",
        "https://paypal.me/examplecreator",
        "☕"
    )
)

/**
 * Outer keys are the language codes in LANGUAGE_OPTIONS, inner keys the text ids passed to t(); a
 * key missing in one language falls back through t().
 */
private val TEXTS: Map<String, Map<String, String>> = mapOf(
    "de" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Einstellungen",
        "back_label" to "← Zurück",
        "language_select_title" to "Sprache auswählen",
        "language_system" to "Systemsprache",

        "support_title" to "Danke sagen!",
        "support_text" to "Die App ist kostenlos, werbefrei und erhebt keine Daten.\n" +
                "Das Spiel funktioniert ohne Internetverbindung.\n\n" +
                "Deshalb...",
        "support_button_text" to "...lad den Ersteller auf ein Getränk ein.",
        "support_page_text" to "Wenn dir die App gefällt, kannst du den Ersteller freiwillig unterstützen.",
        "support_page_note" to "Freiwillige Unterstützung. Es werden keine weiteren Funktionen freigeschaltet und keine Vorteile gewährt.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Per PayPal ein Getränk spendieren",

        "difficulty_easy" to "Leicht",
        "difficulty_medium" to "Mittel",
        "difficulty_hard" to "Schwer",

        "sound_label" to "Ton",
        "sound_on" to "Ein",
        "sound_off" to "Aus",

        "lives_label" to "Leben",

        "assist_title" to "Hilfsmarkierung",
        "assist_level_off" to "ohne",
        "assist_level_half" to "halb",
        "assist_level_full" to "voll",
        "assist_description_full" to "Voll: Zeile, Spalte und gleiche Zahlen werden markiert.",
        "assist_description_half" to "Halb: Nur gleiche Zahlen werden markiert.",
        "assist_description_off" to "Ohne: Nur das aktive Feld wird markiert.",

        "color_label" to "Farbe",
        "version_label" to "Version:",

        "privacy_text" to "Datenschutz: Diese App benötigt kein Benutzerkonto und keine Cloud-Anbindung. Das Spiel funktioniert ohne Internetverbindung. Spielstände, Einstellungen und Bestzeiten werden nur lokal auf dem Gerät gespeichert. Ein freiwilliger Unterstützungslink wird extern im Browser oder in einer anderen App geöffnet.",

        "game_solved" to "Sudoku gelöst",
        "game_finished" to "Spiel beendet",
        "time_label" to "Zeit:",
        "no_lives" to "Keine Leben mehr",

        "best_times" to "Bestzeiten",
        "best_easy" to "Leicht:",
        "best_medium" to "Mittel:",
        "best_hard" to "Schwer:",

        "to_selection" to "Zur Auswahl",
        "pause" to "Pause",
        "tap_to_continue" to "Tippen zum Fortsetzen",

        "undo_button" to "Rückgängig",
        "delete_cell" to "Löschen",
        "notes_button" to "Notizen",
        "auto_button" to "Auto ausfüllen",
        "new_game" to "Neues Spiel"
    ),

    "en" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Settings",
        "back_label" to "← Back",
        "language_select_title" to "Select language",
        "language_system" to "System language",

        "support_title" to "Say thanks!",
        "support_text" to "The app is free, ad-free and collects no data.\n" +
                "The game works without an internet connection.\n\n" +
                "So...",
        "support_button_text" to "...buy the creator a drink.",
        "support_page_text" to "If you like the app, you can voluntarily support the creator.",
        "support_page_note" to "Voluntary support. No additional features are unlocked and no advantages are granted.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Buy the creator a drink via PayPal",

        "difficulty_easy" to "Easy",
        "difficulty_medium" to "Medium",
        "difficulty_hard" to "Hard",

        "sound_label" to "Sound",
        "sound_on" to "On",
        "sound_off" to "Off",

        "lives_label" to "Lives",

        "assist_title" to "Highlight help",
        "assist_level_off" to "off",
        "assist_level_half" to "half",
        "assist_level_full" to "full",
        "assist_description_full" to "Full: Row, column and matching numbers are highlighted.",
        "assist_description_half" to "Half: Only matching numbers are highlighted.",
        "assist_description_off" to "Off: Only the active cell is highlighted.",

        "color_label" to "Color",
        "version_label" to "Version:",

        "privacy_text" to "Privacy: This app does not require a user account or cloud connection. The game works without an internet connection. Scores, settings and best times are stored only locally on the device. A voluntary support link is opened externally in the browser or another app.",

        "game_solved" to "Sudoku solved",
        "game_finished" to "Game over",
        "time_label" to "Time:",
        "no_lives" to "No lives left",

        "best_times" to "Best times",
        "best_easy" to "Easy:",
        "best_medium" to "Medium:",
        "best_hard" to "Hard:",

        "to_selection" to "To selection",
        "pause" to "Pause",
        "tap_to_continue" to "Tap to continue",

        "undo_button" to "Undo",
        "delete_cell" to "Delete",
        "notes_button" to "Notes",
        "auto_button" to "Auto fill",
        "new_game" to "New game"
    ),

    "fr" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Paramètres",
        "back_label" to "← Retour",
        "language_select_title" to "Choisir la langue",
        "language_system" to "Langue du système",

        "support_title" to "Dire merci !",
        "support_text" to "L’application est gratuite, sans publicité et ne collecte aucune donnée.\n" +
                "Le jeu fonctionne sans connexion Internet.\n\n" +
                "C’est pourquoi...",
        "support_button_text" to "...offrir un verre au créateur.",
        "support_page_text" to "Si l'application te plaît, tu peux soutenir volontairement le créateur.",
        "support_page_note" to "Soutien volontaire. Aucune fonction supplémentaire n'est débloquée et aucun avantage n'est accordé.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Offrir un verre via PayPal",

        "difficulty_easy" to "Facile",
        "difficulty_medium" to "Moyen",
        "difficulty_hard" to "Difficile",

        "sound_label" to "Son",
        "sound_on" to "Oui",
        "sound_off" to "Non",

        "lives_label" to "Vies",

        "assist_title" to "Aide au marquage",
        "assist_level_off" to "sans",
        "assist_level_half" to "partiel",
        "assist_level_full" to "complet",
        "assist_description_full" to "Complet : ligne, colonne et chiffres identiques sont marqués.",
        "assist_description_half" to "Partiel : seuls les chiffres identiques sont marqués.",
        "assist_description_off" to "Sans : seule la case active est marquée.",

        "color_label" to "Couleur",
        "version_label" to "Version :",

        "privacy_text" to "Confidentialité : cette application ne nécessite aucun compte utilisateur ni connexion au cloud. Le jeu fonctionne sans connexion Internet. Les scores, paramètres et meilleurs temps sont stockés uniquement localement sur l’appareil. Un lien de soutien volontaire est ouvert à l’extérieur dans le navigateur ou dans une autre application.",

        "game_solved" to "Sudoku résolu",
        "game_finished" to "Partie terminée",
        "time_label" to "Temps :",
        "no_lives" to "Plus de vies",

        "best_times" to "Meilleurs temps",
        "best_easy" to "Facile :",
        "best_medium" to "Moyen :",
        "best_hard" to "Difficile :",

        "to_selection" to "Retour au choix",
        "pause" to "Pause",
        "tap_to_continue" to "Taper pour continuer",

        "undo_button" to "Annuler",
        "delete_cell" to "Effacer",
        "notes_button" to "Notes",
        "auto_button" to "Remplir",
        "new_game" to "Nouvelle partie"
    ),

    "es" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Ajustes",
        "back_label" to "← Volver",
        "language_select_title" to "Seleccionar idioma",
        "language_system" to "Idioma del sistema",

        "support_title" to "¡Dar las gracias!",
        "support_text" to "La app es gratuita, no tiene anuncios y no recopila datos.\n" +
                "El juego funciona sin conexión a Internet.\n\n" +
                "Por eso...",
        "support_button_text" to "...invita al creador a una bebida.",
        "support_page_text" to "Si te gusta la app, puedes apoyar voluntariamente al creador.",
        "support_page_note" to "Apoyo voluntario. No se desbloquean funciones adicionales ni se conceden ventajas.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Invitar a una bebida mediante PayPal",

        "difficulty_easy" to "Fácil",
        "difficulty_medium" to "Medio",
        "difficulty_hard" to "Difícil",

        "sound_label" to "Sonido",
        "sound_on" to "Sí",
        "sound_off" to "No",

        "lives_label" to "Vidas",

        "assist_title" to "Ayuda de marcado",
        "assist_level_off" to "sin",
        "assist_level_half" to "medio",
        "assist_level_full" to "completo",
        "assist_description_full" to "Completo: se marcan la fila, la columna y los números iguales.",
        "assist_description_half" to "Medio: solo se marcan los números iguales.",
        "assist_description_off" to "Sin ayuda: solo se marca la casilla activa.",

        "color_label" to "Color",
        "version_label" to "Versión:",

        "privacy_text" to "Privacidad: esta app no requiere cuenta de usuario ni conexión a la nube. El juego funciona sin conexión a Internet. Las puntuaciones, ajustes y mejores tiempos se guardan solo localmente en el dispositivo. Un enlace de apoyo voluntario se abre externamente en el navegador o en otra app.",

        "game_solved" to "Sudoku resuelto",
        "game_finished" to "Partida terminada",
        "time_label" to "Tiempo:",
        "no_lives" to "Sin vidas",

        "best_times" to "Mejores tiempos",
        "best_easy" to "Fácil:",
        "best_medium" to "Medio:",
        "best_hard" to "Difícil:",

        "to_selection" to "A la selección",
        "pause" to "Pausa",
        "tap_to_continue" to "Toca para continuar",

        "undo_button" to "Deshacer",
        "delete_cell" to "Borrar",
        "notes_button" to "Notas",
        "auto_button" to "Auto completar",
        "new_game" to "Nueva partida"
    ),

    "it" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Impostazioni",
        "back_label" to "← Indietro",
        "language_select_title" to "Seleziona lingua",
        "language_system" to "Lingua di sistema",

        "support_title" to "Dire grazie!",
        "support_text" to "L’app è gratuita, senza pubblicità e non raccoglie dati.\n" +
                "Il gioco funziona senza connessione a Internet.\n\n" +
                "Per questo...",
        "support_button_text" to "...offri da bere al creatore.",
        "support_page_text" to "Se l'app ti piace, puoi supportare volontariamente il creatore.",
        "support_page_note" to "Supporto volontario. Non vengono sbloccate funzioni aggiuntive e non vengono concessi vantaggi.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Offrire da bere tramite PayPal",

        "difficulty_easy" to "Facile",
        "difficulty_medium" to "Medio",
        "difficulty_hard" to "Difficile",

        "sound_label" to "Suono",
        "sound_on" to "Sì",
        "sound_off" to "No",

        "lives_label" to "Vite",

        "assist_title" to "Aiuto marcatura",
        "assist_level_off" to "senza",
        "assist_level_half" to "parziale",
        "assist_level_full" to "completo",
        "assist_description_full" to "Completo: riga, colonna e numeri uguali vengono evidenziati.",
        "assist_description_half" to "Parziale: vengono evidenziati solo i numeri uguali.",
        "assist_description_off" to "Senza: viene evidenziata solo la casella attiva.",

        "color_label" to "Colore",
        "version_label" to "Versione:",

        "privacy_text" to "Privacy: questa app non richiede un account utente né una connessione cloud. Il gioco funziona senza connessione a Internet. Punteggi, impostazioni e tempi migliori vengono salvati solo localmente sul dispositivo. Un link di supporto volontario viene aperto esternamente nel browser o in un’altra app.",

        "game_solved" to "Sudoku risolto",
        "game_finished" to "Partita terminata",
        "time_label" to "Tempo:",
        "no_lives" to "Nessuna vita rimasta",

        "best_times" to "Tempi migliori",
        "best_easy" to "Facile:",
        "best_medium" to "Medio:",
        "best_hard" to "Difficile:",

        "to_selection" to "Alla selezione",
        "pause" to "Pausa",
        "tap_to_continue" to "Tocca per continuare",

        "undo_button" to "Annulla",
        "delete_cell" to "Cancella",
        "notes_button" to "Note",
        "auto_button" to "Compila",
        "new_game" to "Nuova partita"
    ),

    "nl" to mapOf(
        "app_title" to "Sudoku",
        "settings_title" to "Instellingen",
        "back_label" to "← Terug",
        "language_select_title" to "Taal kiezen",
        "language_system" to "Systeemtaal",

        "support_title" to "Dank je zeggen!",
        "support_text" to "De app is gratis, advertentievrij en verzamelt geen gegevens.\n" +
                "Het spel werkt zonder internetverbinding.\n\n" +
                "Daarom...",
        "support_button_text" to "...trakteer de maker op een drankje.",
        "support_page_text" to "Als je de app leuk vindt, kun je de maker vrijwillig ondersteunen.",
        "support_page_note" to "Vrijwillige ondersteuning. Er worden geen extra functies ontgrendeld en er worden geen voordelen gegeven.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "Trakteer op een drankje via PayPal",

        "difficulty_easy" to "Makkelijk",
        "difficulty_medium" to "Gemiddeld",
        "difficulty_hard" to "Moeilijk",

        "sound_label" to "Geluid",
        "sound_on" to "Aan",
        "sound_off" to "Uit",

        "lives_label" to "Levens",

        "assist_title" to "Markeerhulp",
        "assist_level_off" to "uit",
        "assist_level_half" to "half",
        "assist_level_full" to "volledig",
        "assist_description_full" to "Volledig: rij, kolom en gelijke cijfers worden gemarkeerd.",
        "assist_description_half" to "Half: alleen gelijke cijfers worden gemarkeerd.",
        "assist_description_off" to "Uit: alleen het actieve vakje wordt gemarkeerd.",

        "color_label" to "Kleur",
        "version_label" to "Versie:",

        "privacy_text" to "Privacy: deze app heeft geen gebruikersaccount en geen cloudverbinding nodig. Het spel werkt zonder internetverbinding. Scores, instellingen en beste tijden worden alleen lokaal op het apparaat opgeslagen. Een vrijwillige ondersteuningslink wordt extern geopend in de browser of in een andere app.",

        "game_solved" to "Sudoku opgelost",
        "game_finished" to "Spel beëindigd",
        "time_label" to "Tijd:",
        "no_lives" to "Geen levens meer",

        "best_times" to "Beste tijden",
        "best_easy" to "Makkelijk:",
        "best_medium" to "Gemiddeld:",
        "best_hard" to "Moeilijk:",

        "to_selection" to "Naar keuze",
        "pause" to "Pauze",
        "tap_to_continue" to "Tik om door te gaan",

        "undo_button" to "Ongedaan",
        "delete_cell" to "Wissen",
        "notes_button" to "Notities",
        "auto_button" to "Auto invullen",
        "new_game" to "Nieuw spel"
    ),

    "ar" to mapOf(
        "app_title" to "سودوكو",
        "settings_title" to "الإعدادات",
        "back_label" to "رجوع →",
        "language_select_title" to "اختر اللغة",
        "language_system" to "لغة النظام",

        "support_title" to "قل شكرًا!",
        "support_text" to "التطبيق مجاني وخالٍ من الإعلانات ولا يجمع أي بيانات.\nتعمل اللعبة بدون اتصال بالإنترنت.\n\nلذلك...",
        "support_button_text" to "...ادعُ منشئ التطبيق إلى مشروب.",
        "support_page_text" to "إذا أعجبك التطبيق، يمكنك دعم منشئه طوعًا.",
        "support_page_note" to "دعم طوعي. لا يتم فتح أي وظائف إضافية ولا يتم منح أي مزايا.",
        "support_option_paypal_title" to "PayPal",
        "support_option_paypal_subtitle" to "تقديم مشروب عبر PayPal",

        "difficulty_easy" to "سهل",
        "difficulty_medium" to "متوسط",
        "difficulty_hard" to "صعب",

        "sound_label" to "الصوت",
        "sound_on" to "تشغيل",
        "sound_off" to "إيقاف",

        "lives_label" to "الأرواح",

        "assist_title" to "مساعدة التحديد",
        "assist_level_off" to "بدون",
        "assist_level_half" to "نصف",
        "assist_level_full" to "كامل",
        "assist_description_full" to "كامل: يتم تمييز الصف والعمود والأرقام المتطابقة.",
        "assist_description_half" to "نصف: يتم تمييز الأرقام المتطابقة فقط.",
        "assist_description_off" to "بدون: يتم تمييز الخانة النشطة فقط.",

        "color_label" to "اللون",
        "version_label" to "الإصدار:",

        "privacy_text" to "الخصوصية: لا يحتاج هذا التطبيق إلى حساب مستخدم أو اتصال سحابي. تعمل اللعبة بدون اتصال بالإنترنت. يتم حفظ النتائج والإعدادات وأفضل الأوقات محليًا فقط على الجهاز. يتم فتح رابط الدعم الطوعي خارجيًا في المتصفح أو في تطبيق آخر.",

        "game_solved" to "تم حل السودوكو",
        "game_finished" to "انتهت اللعبة",
        "time_label" to "الوقت:",
        "no_lives" to "لا توجد أرواح متبقية",

        "best_times" to "أفضل الأوقات",
        "best_easy" to "سهل:",
        "best_medium" to "متوسط:",
        "best_hard" to "صعب:",

        "to_selection" to "إلى الاختيار",
        "pause" to "إيقاف مؤقت",
        "tap_to_continue" to "اضغط للمتابعة",

        "undo_button" to "تراجع",
        "delete_cell" to "حذف",
        "notes_button" to "ملاحظات",
        "auto_button" to "تعبئة تلقائية",
        "new_game" to "لعبة جديدة"
    )
)

/**
 * Looks in the current language, then in English, then returns the key itself: with APP_LANGUAGE
 * "fr" and a key only in "en", the English text is shown.
 */
internal fun t(key: String): String =
    TEXTS[APP_LANGUAGE]?.get(key) ?: TEXTS["en"]?.get(key) ?: key

/**
 * Maps each difficulty to its translated label; used on the start buttons and above the board.
 */
internal fun difficultyLabel(difficulty: Difficulty): String = when (difficulty) {
    Difficulty.EASY -> t("difficulty_easy")
    Difficulty.MEDIUM -> t("difficulty_medium")
    Difficulty.HARD -> t("difficulty_hard")
}

/**
 * Number of cells emptied from the 81: 36, 45 or 54, which leaves 45, 36 or 27 clues.
 */
internal fun difficultyHoles(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> 36
    Difficulty.MEDIUM -> 45
    Difficulty.HARD -> 54
}


/* =========================
   Akzentfarben
   ========================= */

internal val ACCENT_COLORS = intArrayOf(
    Color.rgb(255, 127, 17),
    Color.rgb(0, 172, 193),
    Color.rgb(21, 101, 192),
    Color.rgb(46, 125, 50),
    Color.rgb(106, 27, 154),
    Color.rgb(69, 90, 100)
)

/**
 * The constant names also form best-time keys, so renaming one makes its stored best time
 * unreachable.
 */
enum class Difficulty { EASY, MEDIUM, HARD }

/**
 * code is what gets stored and matched, label is shown in its own language, and shortLabel appears
 * on the language button and in the dialog badge.
 */
class LanguageOption(val code: String, val label: String, val shortLabel: String)

/**
 * Keys are resolved through t() when the card is built; url is handed to another app on tap.
 */
class SupportOption(val titleKey: String, val subtitleKey: String, val url: String, val icon: String)


/* =========================
   Spielfeld
   ========================= */

/**
 * The game screen: draws the board, the digits, the controls and the end of a game on a Canvas and
 * takes taps in onTouchEvent. Every text comes through t() when drawn, so a language change shows
 * at once.
 */
class SudokuGameView(
    context: Context,
    private val onOpenSettings: () -> Unit,
    private val onBackToMenu: () -> Unit
) : View(context) {
    /**
     * PLAYING accepts input; SOLVED and LOST show the end overlay and only its two buttons plus
     * the top bar respond.
     */
    private enum class State { PLAYING, SOLVED, LOST }

    /** One step of the undo history: a cell and what it held before the change. */
    private class Change(val cell: Int, val value: Int, val notes: Int)

    /**
     * Same file as the activity's settings; best times are stored here under "best_time_" keys.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Up to four sounds can play at once.
     */
    internal val soundPool = SoundPool.Builder().setMaxStreams(4).build()
    /**
     * Maps each raw resource id to the sound id that SoundPool.load returns; play() looks the id
     * up with getValue, so it only accepts these four resources.
     */
    private val sounds = listOf(R.raw.sfx_correct, R.raw.sfx_complete, R.raw.sfx_error, R.raw.sfx_solved)
        .associateWith { soundPool.load(context, it, 1) }

    /**
     * Copies of the activity's settings, set only through the setters below.
     */
    internal var accentIndex = 0
    internal var soundEnabled = true
    internal var maxMistakes = DEFAULT_MAX_MISTAKES
    internal var assistLevel = DEFAULT_ASSIST_LEVEL

    /**
     * Kept so "new game" on the end overlay and the best-time key use the same difficulty.
     */
    internal var difficulty = Difficulty.EASY
    /**
     * The full grid the puzzle was dug from; every entry is judged against it.
     */
    internal val solution = IntArray(81)
    /** The digit in each cell, 0 where empty; a digit that differs from the solution is a mistake. */
    internal val values = IntArray(81)
    /**
     * True for the clues left by digHoles; they are drawn bold and cannot change because they
     * already equal the solution.
     */
    private val given = BooleanArray(81)
    /** Pencil marks, bit d set for digit d. */
    internal val notes = IntArray(81)
    /**
     * Counts wrong entries since the game started; only startNewGame resets it.
     */
    internal var mistakes = 0
    /**
     * Index row * 9 + col of the chosen cell, or -1 when none is chosen.
     */
    internal var selected = -1
    /**
     * When on, digit taps toggle pencil marks instead of entering values.
     */
    private var notesMode = false
    /**
     * While paused the board is hidden and the next tap anywhere only resumes.
     */
    private var paused = false
    private var state = State.PLAYING
    /**
     * Grows with every edit and is emptied only by startNewGame.
     */
    private val history = ArrayList<Change>()

    /**
     * Milliseconds played in earlier running spans; after the timer stops it holds the total time.
     */
    private var elapsedBefore = 0L
    /**
     * Uptime when the current span began, or -1 while the timer is stopped.
     */
    private var runningSince = -1L
    private var attached = false
    /**
     * Redraws once a second so the clock advances; it reposts itself only while the timer runs.
     */
    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            if (runningSince >= 0) postDelayed(this, 1000)
        }
    }

    // Tap areas, laid out in onSizeChanged.
    internal val boardRect = RectF()
    /**
     * Entry i is the button for digit i + 1.
     */
    internal val digitRects = List(9) { RectF() }
    internal val backRect = RectF()
    internal val settingsRect = RectF()
    internal val notesRect = RectF()
    internal val deleteRect = RectF()
    internal val undoRect = RectF()
    internal val pauseRect = RectF()
    internal val autoRect = RectF()
    internal val newGameRect = RectF()
    internal val menuRect = RectF()

    /**
     * One paint reused by all drawing helpers; they set size, colour and alignment on each call,
     * while callers set the typeface.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val errorRed = Color.rgb(211, 47, 47)
    private val darkText = Color.rgb(35, 35, 35)
    private val midText = Color.rgb(90, 90, 90)
    private val softGray = Color.rgb(235, 235, 235)

    /**
     * Each setter redraws, since the accent, lives and highlights are all drawn on the canvas.
     */
    fun setAccentIndex(index: Int) {
        accentIndex = index
        invalidate()
    }

    /**
     * No redraw is needed because nothing drawn depends on this flag.
     */
    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
    }

    fun setMaxMistakes(value: Int) {
        maxMistakes = value
        invalidate()
    }

    fun setAssistLevel(level: Int) {
        assistLevel = level
        invalidate()
    }

    /**
     * Builds a fresh puzzle and resets every per-game field; the timer starts right away if the
     * view is attached.
     */
    fun startNewGame(difficulty: Difficulty) {
        this.difficulty = difficulty
        // Starts over with a new full grid whenever digHoles cannot empty as many cells as the
        // difficulty asks.
        do {
            solution.fill(0)
            fillGrid(solution, 0)
            solution.copyInto(values)
        } while (!digHoles(values, difficultyHoles(difficulty)))
        // Cells still holding a digit after digging are the clues.
        for (i in 0 until 81) given[i] = values[i] != 0
        notes.fill(0)
        history.clear()
        mistakes = 0
        selected = -1
        notesMode = false
        paused = false
        state = State.PLAYING
        elapsedBefore = 0L
        // Both timer fields are cleared so syncTimer starts counting from zero.
        runningSince = -1L
        syncTimer()
        invalidate()
    }

    /**
     * Called from the activity's onDestroy; marking the view detached lets syncTimer stop the
     * clock and its ticker.
     */
    fun releaseResources() {
        soundPool.release()
        attached = false
        syncTimer()
    }

    /**
     * Example: 65000 ms from earlier spans plus a span running for 10000 ms gives 75000, shown as
     * "01:15".
     */
    internal fun elapsedMillis(): Long =
        elapsedBefore + if (runningSince >= 0) SystemClock.uptimeMillis() - runningSince else 0L

    /**
     * Attaching may start the timer if a game is in progress and not paused.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        syncTimer()
    }

    /**
     * Leaving the screen, for example for the settings page, stops the clock until the view
     * returns.
     */
    override fun onDetachedFromWindow() {
        attached = false
        syncTimer()
        super.onDetachedFromWindow()
    }

    /** The timer runs only while a game is being played on screen and not paused. */
    private fun syncTimer() {
        // Calls are idempotent: the clock only starts when stopped and only stops when running, so
        // any code path may call this after changing state.
        val run = attached && !paused && state == State.PLAYING
        // Records the start of a new span and starts the once-a-second redraw.
        if (run && runningSince < 0) {
            runningSince = SystemClock.uptimeMillis()
            post(ticker)
        } else if (!run && runningSince >= 0) {
            // Adds the finished span to the total before clearing runningSince, so no time is lost
            // across pauses.
            elapsedBefore += SystemClock.uptimeMillis() - runningSince
            runningSince = -1L
            removeCallbacks(ticker)
        }
    }

    /**
     * Returns false when the digit already occurs in the cell's row, column or 3×3 box; the cell
     * itself is part of all three, so it must not hold that digit.
     */
    private fun canPlace(grid: IntArray, cell: Int, digit: Int): Boolean {
        val row = cell / 9
        val col = cell % 9
        // Top-left index of the box: cell 50 is row 5, col 5, giving 1 * 27 + 1 * 3 = 30.
        val boxStart = row / 3 * 27 + col / 3 * 3
        for (k in 0 until 9) {
            // Box offsets run k / 3 rows down and k % 3 columns across, so box 30 covers 30, 31,
            // 32, 39, 40, 41, 48, 49 and 50.
            if (grid[row * 9 + k] == digit || grid[k * 9 + col] == digit ||
                grid[boxStart + k / 3 * 9 + k % 3] == digit) return false
        }
        return true
    }

    /**
     * Fills cells in index order by backtracking; the shuffled digit order makes each full grid
     * random, and on an empty grid the search always finds one.
     */
    private fun fillGrid(grid: IntArray, cell: Int): Boolean {
        if (cell == 81) return true
        // A fresh shuffle per cell, so retries at a cell try its digits in a new order.
        for (digit in (1..9).shuffled()) {
            if (canPlace(grid, cell, digit)) {
                grid[cell] = digit
                if (fillGrid(grid, cell + 1)) return true
                // Clears the cell before trying its next digit so canPlace sees the grid as it
                // was.
                grid[cell] = 0
            }
        }
        return false
    }

    /** Counts the solutions of grid, stopping at limit; grid is left as it was. */
    private fun countSolutions(grid: IntArray, limit: Int): Int {
        // Picks the empty cell with the fewest legal digits, which keeps the search tree small;
        // starting bestCount at 10 means the first empty cell is always taken.
        var best = -1
        var bestCount = 10
        for (i in 0 until 81) {
            if (grid[i] != 0) continue
            val count = (1..9).count { canPlace(grid, i, it) }
            // An empty cell with no legal digit means this branch has no solution.
            if (count == 0) return 0
            if (count < bestCount) {
                best = i
                bestCount = count
            }
        }
        // No empty cell is left, so the grid itself is the one solution.
        if (best < 0) return 1
        var total = 0
        for (digit in 1..9) {
            // With limit 2, the search stops as soon as a second solution is found.
            if (total >= limit) break
            if (canPlace(grid, best, digit)) {
                grid[best] = digit
                // Passes down only the number still needed, so the whole search never counts past
                // limit.
                total += countSolutions(grid, limit - total)
                grid[best] = 0
            }
        }
        return total
    }

    /** Empties cells in random order where the puzzle keeps one solution; false if fewer than holes could go. */
    private fun digHoles(grid: IntArray, holes: Int): Boolean {
        // Returns true only after exactly holes cells were emptied; cells whose removal allows a
        // second solution are put back.
        var made = 0
        for (i in (0 until 81).shuffled()) {
            if (made == holes) break
            val digit = grid[i]
            grid[i] = 0
            // Exactly one solution means the puzzle stays uniquely solvable with this cell empty.
            if (countSolutions(grid, 2) == 1) made++ else grid[i] = digit
        }
        // False when every cell was tried and too few could be removed.
        return made == holes
    }

    /**
     * An empty cell counts as not right, since every solution entry is a digit from 1 to 9.
     */
    private fun isRight(cell: Int) = values[cell] == solution[cell]

    /**
     * Plays at full volume on both channels, priority 1, no loop, normal rate.
     */
    private fun play(sound: Int) {
        if (soundEnabled) soundPool.play(sounds.getValue(sound), 1f, 1f, 1, 0, 1f)
    }

    /**
     * Handles a digit tap for the selected cell: toggles a pencil mark in notes mode, otherwise
     * places the digit and judges it against the solution.
     */
    private fun enterDigit(digit: Int) {
        val cell = selected
        // Clues and correctly filled cells are locked, as is the case with nothing selected.
        if (cell < 0 || isRight(cell)) return
        if (notesMode) {
            // Pencil marks are only kept on empty cells.
            if (values[cell] != 0) return
            history.add(Change(cell, 0, notes[cell]))
            // Example: notes 0b1010 holds digits 1 and 3; toggling 3 gives 0b0010.
            notes[cell] = notes[cell] xor (1 shl digit)
            return
        }
        // The previous value and notes are saved first so undo can restore both.
        history.add(Change(cell, values[cell], notes[cell]))
        values[cell] = digit
        notes[cell] = 0
        // The last correct entry finishes the game; otherwise a filled row, column or box gets its
        // own sound.
        if (isRight(cell)) {
            if ((0 until 81).all { isRight(it) }) solved()
            else play(if (completesUnit(cell)) R.raw.sfx_complete else R.raw.sfx_correct)
        } else {
            // A wrong digit stays in the cell, drawn red, and entering it again counts again.
            mistakes++
            play(R.raw.sfx_error)
            // With a limit of 3, the third wrong entry ends the game and stops the clock.
            if (mistakes >= maxMistakes) {
                state = State.LOST
                syncTimer()
            }
        }
    }

    /**
     * True when the cell's row, column or box is now entirely correct.
     */
    private fun completesUnit(cell: Int): Boolean {
        val row = cell / 9
        val col = cell % 9
        val boxStart = row / 3 * 27 + col / 3 * 3
        return (0 until 9).all { isRight(row * 9 + it) } ||
            (0 until 9).all { isRight(it * 9 + col) } ||
            (0 until 9).all { isRight(boxStart + it / 3 * 9 + it % 3) }
    }

    /**
     * Clears a wrong or pencilled cell; does nothing for no selection, a correct cell or an
     * already empty cell, so no empty step enters history.
     */
    private fun deleteCell() {
        val cell = selected
        if (cell < 0 || isRight(cell) || (values[cell] == 0 && notes[cell] == 0)) return
        history.add(Change(cell, values[cell], notes[cell]))
        values[cell] = 0
        notes[cell] = 0
    }

    /**
     * Restores the cell's previous value and notes; the mistake count stays as it is.
     */
    private fun undo() {
        val change = history.removeLastOrNull() ?: return
        values[change.cell] = change.value
        notes[change.cell] = change.notes
    }

    /**
     * Copies the full solution into the board and ends the game as solved.
     */
    private fun autoFill() {
        solution.copyInto(values)
        notes.fill(0)
        solved()
    }

    /**
     * Marks the game solved and saves its time as the best for this difficulty when none exists
     * yet or it is faster.
     */
    private fun solved() {
        state = State.SOLVED
        // Stopping the clock first folds the running span into elapsedBefore, which is then the
        // final time used below.
        syncTimer()
        play(R.raw.sfx_solved)
        val key = bestTimeKey(difficulty)
        val best = prefs.getLong(key, -1L)
        // A stored -1 means no best time yet.
        if (best < 0 || elapsedBefore < best) prefs.edit().putLong(key, elapsedBefore).apply()
    }

    /**
     * Example: MEDIUM gives "best_time_medium".
     */
    private fun bestTimeKey(difficulty: Difficulty) = "best_time_" + difficulty.name.lowercase(Locale.ROOT)

    /**
     * Minutes are not wrapped at an hour: 3725 seconds shows as "62:05".
     */
    private fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Lays out all tap areas from one cell size c, top to bottom: top bar, board, digit row,
     * control row.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val pad = w * 0.03f
        // The parts stack to 13.5 cells high; dividing by 13.8 leaves some slack. Example:
        // 1080×2000 gives pad 32.4 and c = min(112.8, 140.2) = 112.8.
        val c = minOf((w - 2 * pad) / 9f, (h - 2 * pad) / 13.8f)
        // Centres the 9-cell-wide column; in the example left is 32.4.
        val left = (w - 9 * c) / 2
        var y = pad
        backRect.set(left, y, left + 4.5f * c, y + c)
        settingsRect.set(left + 8 * c, y, left + 9 * c, y + c)
        y += 1.9f * c
        boardRect.set(left, y, left + 9 * c, y + 9 * c)
        // The end-screen buttons lie inside the board area, on top of the white overlay drawEnd
        // paints.
        newGameRect.set(left + c, y + 5.6f * c, left + 8 * c, y + 6.8f * c)
        menuRect.set(left + c, y + 7.1f * c, left + 8 * c, y + 8.3f * c)
        y += 9.3f * c
        // Nine buttons one cell wide, each inset by 5% of a cell on both sides.
        for (i in 0 until 9) digitRects[i].set(left + i * c + 0.05f * c, y, left + (i + 1) * c - 0.05f * c, y + 1.1f * c)
        y += 1.3f * c
        // Four or five controls share the board width.
        val controls = if (DEV_FINISH_ENABLED) listOf(notesRect, deleteRect, undoRect, pauseRect, autoRect)
        else listOf(notesRect, deleteRect, undoRect, pauseRect)
        // Example: five controls are 1.8 cells wide each before the insets.
        val width = 9 * c / controls.size
        controls.forEachIndexed { i, rect -> rect.set(left + i * width + 0.05f * c, y, left + (i + 1) * width - 0.05f * c, y + c) }
    }

    /**
     * Acts on finger lift only; returning true for every event keeps the view receiving the rest
     * of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) tap(event.x, event.y)
        return true
    }

    /**
     * Order decides priority: a paused tap only resumes, the top bar works in every state, and
     * after the game ends only the overlay buttons respond.
     */
    private fun tap(x: Float, y: Float) {
        when {
            // Resuming happens before any other check, so a tap on the back label while paused
            // does not leave the game.
            paused -> paused = false
            backRect.contains(x, y) -> onBackToMenu()
            settingsRect.contains(x, y) -> onOpenSettings()
            // Taps elsewhere on the end screen do nothing because this branch matches first.
            state != State.PLAYING -> when {
                newGameRect.contains(x, y) -> startNewGame(difficulty)
                menuRect.contains(x, y) -> onBackToMenu()
            }
            boardRect.contains(x, y) -> {
                val size = boardRect.width() / 9
                // Clamped because a tap on the right or bottom edge would give index 9.
                val col = ((x - boardRect.left) / size).toInt().coerceIn(0, 8)
                val row = ((y - boardRect.top) / size).toInt().coerceIn(0, 8)
                // Selecting also works on clues; input then does nothing there because they are
                // already right.
                selected = row * 9 + col
            }
            notesRect.contains(x, y) -> notesMode = !notesMode
            deleteRect.contains(x, y) -> deleteCell()
            undoRect.contains(x, y) -> undo()
            pauseRect.contains(x, y) -> paused = true
            DEV_FINISH_ENABLED && autoRect.contains(x, y) -> autoFill()
            else -> digitRects.indexOfFirst { it.contains(x, y) }.let { if (it >= 0) enterDigit(it + 1) }
        }
        // Runs after every tap so pause, resume and the end of a game start or stop the clock.
        syncTimer()
        invalidate()
    }

    /**
     * Reads t() and the settings on every draw, so language and setting changes show on the next
     * redraw.
     */
    override fun onDraw(canvas: Canvas) {
        val accent = ACCENT_COLORS[accentIndex]
        val c = boardRect.width() / 9
        canvas.drawColor(Color.rgb(246, 246, 246))

        paint.typeface = Typeface.DEFAULT_BOLD
        text(canvas, t("to_selection"), backRect.left, backRect.centerY(), 0.42f * c, accent, Paint.Align.LEFT)
        text(canvas, "⚙", settingsRect.centerX(), settingsRect.centerY(), 0.7f * c, Color.rgb(140, 140, 140))
        val infoY = boardRect.top - 0.45f * c
        // Clamped at zero so a lowered limit never shows negative lives.
        val lives = (maxMistakes - mistakes).coerceAtLeast(0)
        text(canvas, "${t("lives_label")}: $lives", boardRect.left, infoY, 0.38f * c, errorRed, Paint.Align.LEFT)
        text(canvas, difficultyLabel(difficulty), boardRect.centerX(), infoY, 0.38f * c, midText)
        text(canvas, "${t("time_label")} ${formatTime(elapsedMillis())}", boardRect.right, infoY, 0.38f * c,
            midText, Paint.Align.RIGHT)

        // While paused a white box replaces the board so the puzzle cannot be studied with the
        // clock stopped.
        if (paused) {
            box(canvas, boardRect, Color.WHITE)
            text(canvas, t("pause"), boardRect.centerX(), boardRect.centerY() - c, 0.8f * c, darkText)
            text(canvas, t("tap_to_continue"), boardRect.centerX(), boardRect.centerY() + 0.5f * c, 0.45f * c, accent)
        } else {
            drawBoard(canvas, accent, c)
        }

        // Set again because drawBoard leaves the typeface changed.
        paint.typeface = Typeface.DEFAULT_BOLD
        for (i in 0 until 9) button(canvas, digitRects[i], (i + 1).toString(), softGray, accent, 0.6f * c)
        button(canvas, notesRect, t("notes_button"), if (notesMode) accent else softGray,
            if (notesMode) Color.WHITE else darkText, 0.32f * c)
        button(canvas, deleteRect, t("delete_cell"), softGray, darkText, 0.32f * c)
        button(canvas, undoRect, t("undo_button"), softGray, darkText, 0.32f * c)
        button(canvas, pauseRect, t("pause"), softGray, darkText, 0.32f * c)
        if (DEV_FINISH_ENABLED) button(canvas, autoRect, t("auto_button"), softGray, darkText, 0.32f * c)

        if (state != State.PLAYING) drawEnd(canvas, accent, c)
    }

    /**
     * Paints cell backgrounds, digits or pencil marks, then the grid lines on top.
     */
    private fun drawBoard(canvas: Canvas, accent: Int, c: Float) {
        val sel = selected
        val selDigit = if (sel >= 0) values[sel] else 0
        for (i in 0 until 81) {
            val x = boardRect.left + i % 9 * c
            val y = boardRect.top + i / 9 * c
            // Assist 0 marks only the selected cell, 1 also the same digit, 2 also its row and column.
            val marked = sel >= 0 && i != sel && ((assistLevel >= 1 && selDigit != 0 && values[i] == selDigit) ||
                (assistLevel >= 2 && (i / 9 == sel / 9 || i % 9 == sel % 9)))
            paint.color = when {
                i == sel -> accent
                // Keeps the accent's colour and sets alpha to 0x40, about a quarter opacity.
                marked -> (accent and 0x00FFFFFF) or 0x40000000
                else -> Color.WHITE
            }
            canvas.drawRect(x, y, x + c, y + c, paint)
            if (values[i] != 0) {
                paint.typeface = if (given[i]) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // Wrong digits are red, clues dark and correct entries in the accent colour; the
                // selected cell, filled with accent, always uses white.
                val color = when {
                    i == sel -> Color.WHITE
                    !isRight(i) -> errorRed
                    given[i] -> darkText
                    else -> accent
                }
                text(canvas, values[i].toString(), x + c / 2, y + c / 2, 0.6f * c, color)
            } else {
                paint.typeface = Typeface.DEFAULT
                // Digit d sits in a 3×3 mini grid: 1 top left, 5 in the middle, 9 bottom right.
                for (d in 1..9) if (notes[i] and (1 shl d) != 0) {
                    text(canvas, d.toString(), x + ((d - 1) % 3 + 0.5f) * c / 3, y + ((d - 1) / 3 + 0.5f) * c / 3,
                        0.26f * c, if (i == sel) Color.WHITE else midText)
                }
            }
        }
        paint.color = darkText
        for (k in 0..9) {
            // Every third line is thicker to outline the 3×3 boxes.
            paint.strokeWidth = if (k % 3 == 0) c / 14 else c / 40
            canvas.drawLine(boardRect.left + k * c, boardRect.top, boardRect.left + k * c, boardRect.bottom, paint)
            canvas.drawLine(boardRect.left, boardRect.top + k * c, boardRect.right, boardRect.top + k * c, paint)
        }
    }

    /**
     * Draws the end overlay over the board with a result text and the new game and back buttons.
     */
    private fun drawEnd(canvas: Canvas, accent: Int, c: Float) {
        box(canvas, boardRect, Color.WHITE)
        val x = boardRect.centerX()
        val top = boardRect.top
        paint.typeface = Typeface.DEFAULT_BOLD
        if (state == State.SOLVED) {
            text(canvas, t("game_solved"), x, top + 1.0f * c, 0.7f * c, accent)
            // Uses elapsedBefore, which holds the final time once the clock stopped.
            text(canvas, "${t("time_label")} ${formatTime(elapsedBefore)}", x, top + 2.0f * c, 0.45f * c, darkText)
            text(canvas, t("best_times"), x, top + 3.0f * c, 0.45f * c, darkText)
            paint.typeface = Typeface.DEFAULT
            // Reads all three best times from preferences, showing "--:--" where none is stored.
            listOf("best_easy" to Difficulty.EASY, "best_medium" to Difficulty.MEDIUM, "best_hard" to Difficulty.HARD)
                .forEachIndexed { i, (key, level) ->
                    val best = prefs.getLong(bestTimeKey(level), -1L)
                    val shown = if (best < 0) "--:--" else formatTime(best)
                    text(canvas, "${t(key)} $shown", x, top + (3.7f + 0.6f * i) * c, 0.4f * c, midText)
                }
        } else {
            text(canvas, t("game_finished"), x, top + 2.0f * c, 0.7f * c, errorRed)
            text(canvas, t("no_lives"), x, top + 3.3f * c, 0.45f * c, midText)
        }
        paint.typeface = Typeface.DEFAULT_BOLD
        button(canvas, newGameRect, t("new_game"), accent, Color.WHITE, 0.45f * c)
        button(canvas, menuRect, t("to_selection"), softGray, darkText, 0.45f * c)
    }

    /**
     * Rounded rectangle with corners at one twentieth of its height.
     */
    private fun box(canvas: Canvas, rect: RectF, color: Int) {
        paint.color = color
        canvas.drawRoundRect(rect, rect.height() / 20, rect.height() / 20, paint)
    }

    /**
     * Draws a rounded button and its centred label in the given colours.
     */
    private fun button(canvas: Canvas, rect: RectF, label: String, fill: Int, textColor: Int, size: Float) {
        paint.color = fill
        canvas.drawRoundRect(rect, rect.height() / 4, rect.height() / 4, paint)
        paint.textSize = size
        // Long labels are shrunk to fit their button.
        val width = paint.measureText(label)
        // Example: a 200px label at size 40 in a 150px button is scaled to 40 × 135 / 200 = 27.
        val fitted = if (width > rect.width() * 0.9f) size * rect.width() * 0.9f / width else size
        text(canvas, label, rect.centerX(), rect.centerY(), fitted, textColor)
    }

    /** Draws text with its middle at y. */
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.CENTER) {
        paint.textSize = size
        paint.color = color
        paint.textAlign = align
        // Ascent is negative, so this moves the baseline down by half the text height and centres
        // the glyphs on y.
        canvas.drawText(value, x, y - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
