package i18n

/** The Kotlin code's name for [I18n]. */
typealias Localization = I18n
