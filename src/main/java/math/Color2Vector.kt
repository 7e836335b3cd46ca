package math

import geom.Vector3

/** A colour of the red, green and blue of [rgb] and alpha [a]. */
fun Color2(rgb: Vector3, a: Float): Color2 = Color2(rgb.v[0], rgb.v[1], rgb.v[2], a)
