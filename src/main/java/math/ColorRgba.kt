package math

/** A colour with alpha, each channel 0..1. */
data class ColorRgba(val r: Float, val g: Float, val b: Float, val a: Float)
