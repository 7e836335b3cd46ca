package geom

/** The vector scaled by [factor]. */
operator fun Vector3.times(factor: Float): Vector3 = Vector3(v[0] * factor, v[1] * factor, v[2] * factor)
