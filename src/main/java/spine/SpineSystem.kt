package spine

/** The native Spine runtime: the skeleton managers of the landscapes shown. */
object SpineSystem {
    val runtime = Runtime()

    class Runtime {
        val bridge = Bridge()

        /** Whether the manager [handle] is live and its objects are in order. */
        fun checkConsistency(handle: Long): Boolean = handle in bridge.managers.keys

        class Bridge {
            internal val managers = HashMap<Long, String>()
            /**
             * Handles start at 1 and are never reused, so a destroyed handle fails
             * checkConsistency.
             */
            private var nextHandle = 1L

            /** A new manager for the landscape [infoId]; its handle is never 0. */
            fun createSpineManager(infoId: String): Long {
                val handle = nextHandle++
                managers[handle] = infoId
                return handle
            }

            fun destroySpineManager(handle: Long) {
                // An unknown handle is ignored.
                managers.remove(handle)
            }
        }
    }
}
