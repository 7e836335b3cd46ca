// Stand-in for the engine library's logging (rs.core.log, p, severe, debug): every message goes to
// standard output, one line each.
package rs.core

fun log(message: String) = println(message)

fun p(message: String) = println(message)

/** Logs an error; does not throw. */
fun severe(message: String) = println("SEVERE: $message")

fun debug(message: String) = println(message)
