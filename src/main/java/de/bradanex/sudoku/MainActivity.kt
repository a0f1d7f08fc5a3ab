package de.bradanex.sudoku

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var root: FrameLayout
    private lateinit var gameView: SudokuGameView

    private var languageOverride: String? = null
    private var accentIndex = 0
    private var soundEnabled = true
    private var maxMistakesSetting = 3
    private var assistLevel = 2

    private var settingsOpenedFromGame = false
    private var supportOpenedFromSettings = false

    private val appBg = Color.rgb(246, 246, 246)
    private val darkText = Color.rgb(35, 35, 35)
    private val midText = Color.rgb(90, 90, 90)
    private val lightText = Color.rgb(150, 150, 150)
    private val cardBg = Color.WHITE
    private val cardBorder = Color.rgb(230, 230, 230)
    private val softGray = Color.rgb(235, 235, 235)
    private fun getAccent() = ACCENT_COLORS[accentIndex]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The store name and these keys are shared with every setter below; a changed key silently
        // falls back to the default given here.
        prefs = getSharedPreferences("sudoku_prefs", MODE_PRIVATE)
        // A stored code that is no longer in SUPPORTED_LANGUAGES is treated as no override, i.e.
        // the system language.
        languageOverride = prefs.getString("language", null)?.takeIf { it in SUPPORTED_LANGUAGES }
        // APP_LANGUAGE is set before any view is built, so the first screen is created with the
        // resolved language.
        APP_LANGUAGE = resolveAppLanguage(languageOverride)
        // Clamped so that getAccent() cannot index past ACCENT_COLORS if the list shrinks or the
        // stored value is corrupt.
        accentIndex = prefs.getInt("accent_index", 0).coerceIn(0, ACCENT_COLORS.lastIndex)
        soundEnabled = prefs.getBoolean("sound_enabled", true)
        // The range 1..10 matches the limits enforced by the minus and plus buttons in livesCard.
        maxMistakesSetting = prefs.getInt("max_mistakes", 3).coerceIn(1, 10)
        // The range 0..2 matches the three buttons in assistCard.
        assistLevel = prefs.getInt("assist_level", 2).coerceIn(0, 2)

        root = FrameLayout(this)
        // Set on the root before content is added so every screen placed inside inherits the
        // direction.
        root.layoutDirection = if (isAppRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setContentView(root)

        // A single game view is created once and re-attached on each visit, so a game in progress
        // survives trips to the menu or settings.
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

        // Pushes the loaded settings into the game view before any game can start.
        updateGameSettings()
        showStartScreen()
    }

    override fun onDestroy() {
        // The game view's resources are released before the activity's own teardown runs.
        gameView.releaseResources()
        super.onDestroy()
    }

    private fun showStartScreen() {
        root.removeAllViews()
        // Reaching the start screen clears the game origin, so a later settings back press returns
        // here, not to a game.
        settingsOpenedFromGame = false

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        // Fills the viewport so the short start page still gets the background over the full
        // height.
        scroll.isFillViewport = true

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER_HORIZONTAL
        page.setPadding(pageSidePadding(), dp(58f), pageSidePadding(), dp(22f))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used this way throughout.
        scroll.addView(page, FrameLayout.LayoutParams(-1, -2))

        val header = FrameLayout(this)
        header.layoutParams = LinearLayout.LayoutParams(-1, -2)

        val title = TextView(this)
        title.text = t("app_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 38f)
        title.gravity = Gravity.CENTER
        header.addView(title, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))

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

        val buttonParams = FrameLayout.LayoutParams(dp(54f), dp(54f), Gravity.END or Gravity.CENTER_VERTICAL)
        header.addView(settingsButton, buttonParams)

        page.addView(header)

        addSpacer(page, if (isCompactUi()) 30f else 44f)
        page.addView(startButton(Difficulty.EASY))
        addSpacer(page, 14f)
        page.addView(startButton(Difficulty.MEDIUM))
        addSpacer(page, 14f)
        page.addView(startButton(Difficulty.HARD))

        addSpacer(page, if (isCompactUi()) 24f else 34f)
        page.addView(supportCard {
            supportOpenedFromSettings = false
            showSupportScreen()
        })
        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    private fun showGameScreen() {
        root.removeAllViews()
        // Settings are pushed again on every entry, in addition to each individual change.
        updateGameSettings()
        // A view can have only one parent and addView throws if it still has one, so any remaining
        // parent is detached first.
        if (gameView.parent != null) {
            (gameView.parent as ViewGroup).removeView(gameView)
        }
        root.addView(gameView, FrameLayout.LayoutParams(-1, -1))
        gameView.invalidate()
    }

    private fun showSettingsScreen() {
        // Every settings change calls this again; rebuilding the whole tree is how selection
        // highlights and labels refresh.
        root.removeAllViews()

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        scroll.isFillViewport = false

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(pageSidePadding(), dp(28f), pageSidePadding(), dp(28f))
        scroll.addView(page, FrameLayout.LayoutParams(-1, -2))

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
        page.addView(supportCard {
            supportOpenedFromSettings = true
            showSupportScreen()
        })
        addSpacer(page, 20f)
        page.addView(infoCard())
        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    private fun settingsHeader(): FrameLayout {
        val header = FrameLayout(this)
        header.layoutParams = LinearLayout.LayoutParams(-1, -2)

        val title = TextView(this)
        title.text = t("settings_title")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 34f)
        title.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        // The end padding keeps long titles clear of the language button laid over the same
        // header, which is at least 82dp wide.
        title.setPadding(0, 0, dp(108f), 0)

        header.addView(title, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL or Gravity.START))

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

        header.addView(languageButton, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.END))

        return header
    }

    /**
     * Returns "SYS" both when no override is set and when the stored code has no entry in
     * LANGUAGE_OPTIONS.
     */
    private fun currentLanguageShortLabel(): String {
        val selected = languageOverride
        if (selected != null) {
            return LANGUAGE_OPTIONS.firstOrNull { it.code == selected }?.shortLabel ?: "SYS"
        }

        return "SYS"
    }

    private fun showLanguageDialog() {
        // The dialog is created before its rows so their click handlers can dismiss it.
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(t("language_select_title"))

        val scroll = ScrollView(this)
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(dp(18f), dp(10f), dp(18f), dp(10f))
        scroll.addView(container)

        container.addView(
            languageOptionRow(
                iconText = "🌐",
                labelText = t("language_system"),
                selected = languageOverride == null
            ) {
                // The system choice removes the key rather than storing a value; onCreate reads a
                // missing key as no override.
                languageOverride = null
                prefs.edit().remove("language").apply()
                // The steps run in order: update, persist, resolve the language, set the layout
                // direction, sync the game view, then rebuild the settings screen so its texts use
                // the new language.
                APP_LANGUAGE = resolveAppLanguage(languageOverride)
                root.layoutDirection = if (isAppRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                updateGameSettings()
                dialog.dismiss()
                showSettingsScreen()
            }
        )

        for (option in LANGUAGE_OPTIONS) {
            addSpacer(container, 8f)
            container.addView(
                languageOptionRow(
                    iconText = option.shortLabel,
                    labelText = option.label,
                    selected = languageOverride == option.code
                ) {
                    // Same sequence as the system row, but storing the chosen code.
                    languageOverride = option.code
                    prefs.edit().putString("language", option.code).apply()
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

    private fun languageOptionRow(
        iconText: String,
        labelText: String,
        selected: Boolean,
        click: () -> Unit
    ): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // The selected row is filled with the accent color, and its text switches to white to stay
        // readable.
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
        row.addView(iconBadge, LinearLayout.LayoutParams(dp(44f), -2))

        addHorizontalSpacer(row, 10f)

        val label = TextView(this)
        label.text = labelText
        label.setTextColor(if (selected) Color.WHITE else darkText)
        label.typeface = Typeface.DEFAULT_BOLD
        setSp(label, 17f)
        row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))

        return row
    }

    private fun showSupportScreen() {
        root.removeAllViews()

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(appBg)
        scroll.isFillViewport = false

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(pageSidePadding(), dp(28f), pageSidePadding(), dp(28f))
        scroll.addView(page, FrameLayout.LayoutParams(-1, -2))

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

        // Spacers go only between cards, never before the first one.
        SUPPORT_OPTIONS.forEachIndexed { index, option ->
            if (index > 0) addSpacer(page, 14f)
            page.addView(supportOptionCard(option))
        }

        addSpacer(page, 28f)
        page.addView(footerText())

        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    private fun supportBackText(): TextView {
        val back = TextView(this)
        back.text = t("back_label")
        back.setTextColor(getAccent())
        back.typeface = Typeface.DEFAULT_BOLD
        setSp(back, 24f)
        back.setPadding(0, dp(8f), 0, dp(8f))
        back.setOnClickListener {
            // Returns to whichever screen opened this page; the flag is set by the two supportCard
            // callers.
            if (supportOpenedFromSettings) showSettingsScreen() else showStartScreen()
        }
        return back
    }

    private fun backText(): TextView {
        val back = TextView(this)
        back.text = t("back_label")
        back.setTextColor(getAccent())
        back.typeface = Typeface.DEFAULT_BOLD
        setSp(back, 24f)
        back.setPadding(0, dp(8f), 0, dp(8f))
        back.setOnClickListener {
            // Returns to a running game only when settings were opened from the game view;
            // otherwise goes to the start screen.
            if (settingsOpenedFromGame) showGameScreen() else showStartScreen()
        }
        return back
    }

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
        button.layoutParams = LinearLayout.LayoutParams(-1, -2)
        button.setOnClickListener {
            // The new game is set up before the view is attached and redrawn.
            gameView.startNewGame(difficulty)
            showGameScreen()
        }
        return button
    }

    private fun soundCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL

        val title = TextView(this)
        title.text = t("sound_label")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 21f)
        card.addView(title, LinearLayout.LayoutParams(0, -2, 1f))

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

        // The whole card toggles the setting, not only the pill on its end.
        card.setOnClickListener {
            soundEnabled = !soundEnabled
            prefs.edit().putBoolean("sound_enabled", soundEnabled).apply()
            updateGameSettings()
            showSettingsScreen()
        }

        return card
    }

    private fun livesCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL

        val title = TextView(this)
        title.text = t("lives_label")
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 21f)
        card.addView(title, LinearLayout.LayoutParams(0, -2, 1f))

        val minus = smallSettingButton("−") {
            // At the lower bound of 1 the tap is ignored and the screen is not rebuilt.
            if (maxMistakesSetting > 1) {
                maxMistakesSetting--
                prefs.edit().putInt("max_mistakes", maxMistakesSetting).apply()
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
            // At the upper bound of 10 the tap is ignored, keeping the value inside the range
            // clamped in onCreate.
            if (maxMistakesSetting < 10) {
                maxMistakesSetting++
                prefs.edit().putInt("max_mistakes", maxMistakesSetting).apply()
                updateGameSettings()
                showSettingsScreen()
            }
        }
        card.addView(plus)

        return card
    }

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
        button.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        // The number passed in is stored as is; only 0, 1 and 2 are offered.
        button.setOnClickListener {
            assistLevel = level
            prefs.edit().putInt("assist_level", assistLevel).apply()
            updateGameSettings()
            showSettingsScreen()
        }
        return button
    }

    private fun assistDescription(): String {
        // Any value other than 1 or 2, including 0, shows the "off" description.
        return when (assistLevel) {
            1 -> t("assist_description_half")
            2 -> t("assist_description_full")
            else -> t("assist_description_off")
        }
    }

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

    private fun colorCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        card.addView(sectionTitle(t("color_label")))
        addSpacer(card, 12f)
        card.addView(colorSwatches())

        return card
    }

    private fun colorSwatches(): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        row.layoutParams = LinearLayout.LayoutParams(-1, -2)

        for (index in ACCENT_COLORS.indices) {
            val swatch = View(this)
            // The selected swatch gets a 3dp dark border; the others get a 1dp light border.
            swatch.background = rounded(
                ACCENT_COLORS[index],
                8f,
                if (index == accentIndex) darkText else cardBorder,
                if (index == accentIndex) 3f else 1f
            )
            swatch.setOnClickListener {
                accentIndex = index
                prefs.edit().putInt("accent_index", accentIndex).apply()
                updateGameSettings()
                showSettingsScreen()
            }

            val params = LinearLayout.LayoutParams(dp(46f), dp(46f))
            params.leftMargin = dp(6f)
            params.rightMargin = dp(6f)
            row.addView(swatch, params)
        }

        return row
    }

    private fun infoCard(): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.VERTICAL

        val version = TextView(this)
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

        card.addView(actionButton(t("support_button_text")) { openSupportPage() })

        return card
    }

    private fun supportOptionCard(option: SupportOption): LinearLayout {
        val card = cardContainer()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        // The whole card is the tap target for the option's link.
        card.setOnClickListener { openSupportLink(option.url) }

        val icon = TextView(this)
        icon.text = option.icon
        setSp(icon, 28f)
        icon.gravity = Gravity.CENTER
        card.addView(icon, LinearLayout.LayoutParams(dp(44f), -2))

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

        card.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))

        val chevron = TextView(this)
        chevron.text = "›"
        chevron.setTextColor(getAccent())
        chevron.typeface = Typeface.DEFAULT_BOLD
        setSp(chevron, 26f)
        chevron.gravity = Gravity.CENTER
        card.addView(chevron, LinearLayout.LayoutParams(dp(28f), -2))

        return card
    }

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
        button.layoutParams = LinearLayout.LayoutParams(-1, -2)
        button.setOnClickListener { click() }
        return button
    }

    private fun sectionTitle(text: String): TextView {
        val title = TextView(this)
        title.text = text
        title.setTextColor(darkText)
        title.typeface = Typeface.DEFAULT_BOLD
        setSp(title, 18f)
        return title
    }

    private fun footerText(): TextView {
        val footer = TextView(this)
        footer.text = "© 2026 M.Mustermann – Sudoku"
        footer.setTextColor(lightText)
        setSp(footer, 14f)
        footer.gravity = Gravity.CENTER
        footer.layoutParams = LinearLayout.LayoutParams(-1, -2)
        return footer
    }

    private fun cardContainer(): LinearLayout {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = rounded(cardBg, 20f, cardBorder, 1f)
        container.setPadding(dp(18f), dp(16f), dp(18f), dp(16f))
        container.layoutParams = LinearLayout.LayoutParams(-1, -2)
        return container
    }

    private fun rounded(color: Int, radiusDp: Float, strokeColor: Int? = null, strokeWidthDp: Float = 0f): GradientDrawable {
        val gradient = GradientDrawable()
        gradient.shape = GradientDrawable.RECTANGLE
        gradient.cornerRadius = dp(radiusDp).toFloat()
        gradient.setColor(color)
        if (strokeColor != null && strokeWidthDp > 0f) {
            gradient.setStroke(dp(strokeWidthDp), strokeColor)
        }
        return gradient
    }

    private fun updateGameSettings() {
        gameView.setAccentIndex(accentIndex)
        gameView.setSoundEnabled(soundEnabled)
        gameView.setMaxMistakes(maxMistakesSetting)
        gameView.setAssistLevel(assistLevel)
    }

    private fun openSupportLink(url: String) {
        // Any failure to start the view intent, for example when no installed app can handle the
        // link, is swallowed, so the tap then does nothing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    private fun getVersionName(): String {
        return try {
            // Falls back to "1.0" both when versionName is null and when the package lookup
            // throws.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Compact when the screen is narrower than 360dp or the font scale is at least 1.3; compact
     * screens use smaller paddings and spacers.
     */
    private fun isCompactUi(): Boolean = resources.configuration.screenWidthDp < 360 || resources.configuration.fontScale >= 1.3f

    private fun pageSidePadding(): Int = dp(if (isCompactUi()) 22f else 28f)

    private fun setSp(textView: TextView, value: Float) {
        // Besides the size, this forces each text's direction to match the app language,
        // independent of the system locale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
        textView.textDirection = if (isAppRtl()) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }

    private fun addSpacer(parent: LinearLayout, heightDp: Float) {
        parent.addView(View(this), LinearLayout.LayoutParams(-1, dp(heightDp)))
    }

    private fun addHorizontalSpacer(parent: LinearLayout, widthDp: Float) {
        // A 1px height is enough because only the width separates items in a horizontal row.
        parent.addView(View(this), LinearLayout.LayoutParams(dp(widthDp), 1))
    }

    /**
     * Truncates toward zero: at a density of 2.75, 14dp gives 38.5 and becomes 38 px; below a
     * density of 1, a 1dp value becomes 0.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()
}
