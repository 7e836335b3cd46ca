package names

/**
 * Hashes of display names, equal to DisplayObject.nameHash for the same name.
 */
object NameHash {
    /**
     * Equal names give equal hashes, but two different names may share a hash.
     */
    fun of(name: String): Int = name.hashCode()

    fun hash(name: String): Int = of(name)
}
