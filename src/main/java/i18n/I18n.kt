package i18n

import java.util.Locale

/**
 * Translation of the app's texts for the current locale. English is the source language: the
 * texts are written in it, and no string table of another language ships with the app, so a
 * text is its own translation.
 */
object I18n {
    @JvmStatic
    fun translate(text: String): String = text

    /**
     * Translates the pattern, then puts each argument in place of its {index}.
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any): String {
        var result = translate(pattern)
        // Every "{i}" is replaced, not just the first. A placeholder with no matching argument
        // stays as written.
        args.forEachIndexed { index, arg -> result = result.replace("{$index}", arg.toString()) }
        return result
    }

    /**
     * Only the language code is compared, so every country variant of Russian counts.
     */
    @JvmStatic
    fun isRussian(): Boolean = Locale.getDefault().language == "ru"

    /**
     * Facebook links are hidden where Facebook is blocked: for the Russian locale.
     */
    @JvmStatic
    fun isFacebookHidden(): Boolean = isRussian()
}
