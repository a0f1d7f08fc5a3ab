package de.bradanex.sudoku

import android.graphics.Color
import java.util.Locale

/**
 * These strings are the names the settings are stored under. Renaming one, or PREFS_NAME, means
 * values saved under the old name are no longer found, and the defaults below apply again.
 */
private const val PREFS_NAME = "sudoku_prefs"
private const val PREF_ACCENT_INDEX = "accent_index"
private const val PREF_LANGUAGE = "language"
private const val PREF_SOUND_ENABLED = "sound_enabled"
private const val PREF_ASSIST_LEVEL = "assist_level"
private const val PREF_MAX_MISTAKES = "max_mistakes"
/**
 * The assist levels shown in TEXTS are off, half and full. Any default must be a level the
 * settings screen can display.
 */
private const val DEFAULT_ASSIST_LEVEL = 2
private const val DEFAULT_MAX_MISTAKES = 3
/**
 * Together with MAX_MAX_MISTAKES, this bounds the allowed number of lives to 1..10.
 * DEFAULT_MAX_MISTAKES (3) lies inside this range, and a new default has to stay inside it too.
 */
private const val MIN_MAX_MISTAKES = 1
private const val MAX_MAX_MISTAKES = 10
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
 * Derived from LANGUAGE_OPTIONS, so adding an option makes its code accepted everywhere. If the
 * new code has no map in TEXTS, t() silently shows English for every key in that language.
 */
internal val SUPPORTED_LANGUAGES = LANGUAGE_OPTIONS.map { it.code }.toSet()

/**
 * This is mutable global state. t() and isAppRtl() read it on every call, so text built before a
 * change keeps the old language until it is built again. It should only be given values from
 * resolveAppLanguage, so that it stays a code that TEXTS knows.
 */
internal var APP_LANGUAGE = "en"

private fun detectAppLanguage(): String {
    // Only the language part of the locale is compared, so regional variants collapse to one
    // entry: "de" for both Germany and Austria, "fr" for Canada. Locale.ROOT keeps the lowercasing
    // independent of the device locale's own case rules.
    val language = Locale.getDefault().language.lowercase(Locale.ROOT)
    // An unsupported system language gives English, which is the same fallback t() uses for
    // missing keys.
    return if (SUPPORTED_LANGUAGES.contains(language)) language else "en"
}

/**
 * A non-null override is used only if it matches a supported code exactly. The match is
 * case-sensitive, so "DE" is not accepted, while the system locale is lowercased first. A null or
 * unknown override, such as "pt", falls through to the system language, and that in turn falls
 * back to "en". The result is always a member of SUPPORTED_LANGUAGES.
 */
internal fun resolveAppLanguage(languageOverride: String?): String {
    return if (languageOverride != null && SUPPORTED_LANGUAGES.contains(languageOverride)) {
        languageOverride
    } else {
        detectAppLanguage()
    }
}

/**
 * Only "ar" switches the layout to right-to-left. Any other right-to-left language added to
 * LANGUAGE_OPTIONS will still be laid out left-to-right unless it is listed here too.
 */
internal fun isAppRtl(): Boolean = APP_LANGUAGE == "ar"

/**
 * The first two strings are TEXTS keys, not display text, and are resolved through t(). A new
 * option needs those keys in each language map, otherwise it shows English or the bare key.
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
 * Every language map should carry the same key set. A key missing from one language falls back to
 * English for that key alone, so a half-translated screen is possible without any error.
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
 * Looks up the text in three steps: the current language's map, then the English map, then the key
 * itself. If APP_LANGUAGE has no entry in TEXTS, every text comes from English. A key missing from
 * every map appears on screen as the raw key, for example "undo_button", and never as an
 * exception. So the English map must hold every key that is used anywhere.
 */
internal fun t(key: String): String =
    TEXTS[APP_LANGUAGE]?.get(key) ?: TEXTS["en"]?.get(key) ?: key

/**
 * There is no else branch, so adding a Difficulty value stops compiling until it gets a label here
 * and a hole count below. Each label key needs an entry in TEXTS, or at least in English.
 */
internal fun difficultyLabel(difficulty: Difficulty): String = when (difficulty) {
    Difficulty.EASY -> t("difficulty_easy")
    Difficulty.MEDIUM -> t("difficulty_medium")
    Difficulty.HARD -> t("difficulty_hard")
}

/**
 * A standard grid has 81 cells, so 36, 45 and 54 holes leave 45, 36 and 27 given cells for easy,
 * medium and hard. Raising a value above 80 would leave no givens at all.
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
