package village

/**
 * Names a kind of cloud cover of the sky, as the weather reports it.
 */
data class CloudId(val id: String)
