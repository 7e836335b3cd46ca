// Stand-in for the engine library's events (rs.core.event.Event and DeltaEvent): the payload of a
// signal, and the payload that carries a change (delta and data are the same object).
package rs.core.event

open class Event(val data: Any?)

class DeltaEvent(val delta: Any?) : Event(delta)
