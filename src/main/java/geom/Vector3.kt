package geom

import kotlin.math.sqrt

/**
 * A 3D vector, its coordinates in [v] (x, y, z); [array], [data], [values] and [getComponents]
 * are the same array.
 */
class Vector3(x: Float, y: Float, z: Float) {
    /**
     * Every accessor of this class returns this array rather than a copy, so a write through any
     * of them changes the vector.
     */
    val v = floatArrayOf(x, y, z)

    /** The vector (v, v, v). */
    constructor(v: Float) : this(v, v, v)

    val array: FloatArray
        get() = v
    val data: FloatArray
        get() = v
    val values: FloatArray
        get() = v

    fun getComponents(): FloatArray = v

    fun components(): FloatArray = v

    /**
     * Read from the live array, so it follows writes through v.
     */
    val z: Float
        get() = v[2]

    /**
     * For example, (1, 2, 2) has length 3.
     */
    fun length(): Float = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
}

/** The view position of the world point [p]. */
fun yo.lib.mp.gl.landscape.core.Projector.project(p: Vector3): Point = project(p.v[0], p.v[1], p.v[2])
