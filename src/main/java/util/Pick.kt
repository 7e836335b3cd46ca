package util

import kotlin.random.Random

/** A random element of a non-empty array. */
fun <T> Array<out T>.pick(): T = this[Random.nextInt(size)]
