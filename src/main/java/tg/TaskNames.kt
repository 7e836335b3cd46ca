package tg

import village.HumanType

/** Names of the village tasks (event bus keys) that tell where a human is busy. */
object TaskNames {
    /** The task a human holds while sitting on the bench: "grandpa_bench", "grandma_bench". */
    fun nameOf(type: HumanType): String = type.name.lowercase() + "_bench"

    /**
     * The same name as nameOf.
     */
    fun humanKey(type: HumanType): String = nameOf(type)
}
