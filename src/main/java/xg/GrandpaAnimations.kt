package xg

/**
 * Name tables of grandpa's clips.
 */
object GrandpaAnimations {
    /** The head-turn clips of the head track, left then right. */
    private val HEAD_ANIMATIONS = arrayOf("head_left", "head_right")

    /**
     * The standing one-shot scenes (the mini scenes and short gestures of the grandpa scripts);
     * walking on from one of them starts with "walk/start".
     */
    private val SPECIAL_ANIMATIONS = setOf(
        "mini_scene/forgot_something", "mini_scene/go_out_with_a_gun", "mini_scene/it_seemed",
        "mini_scene/kick_the_apple_tree", "mini_scene/kick_the_winter_tree", "mini_scene/look_in_the_sky",
        "mini_scene/peep_out", "mini_scene/peep_out_candle", "mini_scene/pluck_a_flower",
        "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/shake_ones_fist",
        "mini_scene/shake_winter_tree_mega", "mini_scene/sweat", "mini_scene/thinkig_like_steve",
        "feed_chicken", "schaman", "stretch"
    )

    /**
     * Callers get the shared array itself, not a copy.
     */
    fun getHeadAnimations(): Array<String> = HEAD_ANIMATIONS

    /**
     * Looked up by exact clip name, folder prefix included.
     */
    fun getSpecialAnimations(): Set<String> = SPECIAL_ANIMATIONS
}
