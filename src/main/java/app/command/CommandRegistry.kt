/*
 * Maps a command type to a list of factory functions. create tries them in registration order,
 * keeps the first command built without throwing and tags it with the requested type. An unknown
 * type or all factories failing throws NoSuchElementException.
 */
package app.command

import kotlin.reflect.KClass

class CommandRegistry {
    private val creators = mutableMapOf<KClass<*>, MutableList<(args: Array<out Any?>) -> Command>>()

    fun register(id: KClass<*>, creatorFunc: (args: Array<out Any?>) -> Command) {
        val l = creators.getOrPut(id, { mutableListOf() })
        l.add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any?): Command? {
        val l = creators.get(id)
            ?: throw NoSuchElementException("Unregistered type: $id")
        for (creator in l) {
            try {
                val c = creator(args)
                c.type = id
                return c
            } catch (e: Throwable) {}
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
