package math

/**
 * A colour: red, green, blue and alpha, each 0..1.
 */
class Color2(val r: Float, val g: Float, val b: Float, val a: Float)
