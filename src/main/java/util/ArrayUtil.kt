package util

import kotlin.random.Random

object ArrayUtil {
    /** A random element of [items], or null when it is empty. */
    fun <T> pick(items: Array<T>): T? {
        if (items.isEmpty()) {
            return null
        }
        // Every element is equally likely.
        return items[Random.nextInt(items.size)]
    }
}
