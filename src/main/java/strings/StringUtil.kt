package strings

object StringUtil {
    /** Kotlin's trimIndent, for Java callers. */
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()
}
