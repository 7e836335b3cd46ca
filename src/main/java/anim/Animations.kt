package anim

/**
 * Animation clips named by the walk levels.
 */
object Animations {
    /** A clip of the skeleton by [name]; [mirrored] plays it flipped horizontally. */
    class Clip(val name: String, val mirrored: Boolean) {
        /**
         * An unmirrored clip prints as Clip(name); a mirrored one adds ", mirrored".
         */
        override fun toString(): String = "Clip(" + name + (if (mirrored) ", mirrored" else "") + ")"
    }
}
