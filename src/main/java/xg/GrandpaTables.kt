package xg

import app.grandpa.GrandpaBaseAction

/**
 * Fixed name tables of grandpa's skeleton.
 */
object GrandpaTables {
    /**
     * Order follows mood(): 1 happy at index 0, 2 sad at index 1.
     */
    private val HOME_OUT_NAMES = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")

    /** The mood variants of coming out of the house: happy, then sad. */
    fun homeOutNames(): Array<String> = HOME_OUT_NAMES

    /** The slots of his head, which the warm tint of the sport and winter skins colours. */
    fun slotNames(): Array<String> = GrandpaBaseAction.headPartNames
}
