package wardrobe

/**
 * What grandpa wears, as far as scenes ask: his headgear, read from the skin he has on (winter
 * skins wear the winter hat, the sport skin a headband, the others a bare head).
 */
class Outfit(val headgear: Headgear) {
    enum class Headgear {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }

    companion object {
        fun of(skin: String?): Outfit = Outfit(
            when {
                skin == null -> Headgear.NAKED
                // The "winter" prefix is checked before "sport"; both matches are case-sensitive.
                skin.startsWith("winter") -> Headgear.WINTER_HAT
                skin == "sport" -> Headgear.HEADBAND
                else -> Headgear.NAKED
            }
        )
    }
}
