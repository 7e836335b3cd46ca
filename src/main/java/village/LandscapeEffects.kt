package village

/** The effects the landscape shows over its scenery: the falling leaves ([leafFall]). */
class LandscapeEffects {
    val leafFall = LeafFall()

    /**
     * Leaves falling over the landscape while [enabled]: [density] leaves per unit of width,
     * falling [distance] meters away, drawn at [alpha].
     */
    class LeafFall {
        var enabled = false
            private set
        var density = 0f
            private set
        var distance = 0f
            private set
        var alpha = 1f
            private set

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun setDensity(value: Float) {
            density = value
        }

        fun setDistance(value: Float) {
            distance = value
        }

        fun setAlpha(value: Float) {
            alpha = value
        }
    }
}
