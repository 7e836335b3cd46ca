package controller

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import seats.SeatLayout
import village.CharacterId

/**
 * The bench (node 34) and its two seats: grandpa sits on the left one, everyone else on the
 * right one.
 */
class BenchController(private val view: LandscapeView) {
    /** The seat of [actor] as its scenes place it: its x offset from the bench node (34). */
    fun computeX(actor: Actor): Float = getSeatOffset(actor)

    /** The same as [computeX]. */
    fun xFor(actor: Actor): Float = computeX(actor)

    /**
     * All three seat names resolve to getSeatOffset. Every actor not named "grandpa" gets
     * grandma's seat, and getValue throws if the table lacks that id.
     */
    fun seatX(actor: Actor): Float = computeX(actor)

    /** Where the seat of [actor] lies from the bench's middle, in world x (the seat table, SeatLayout). */
    fun getSeatOffset(actor: Actor): Float = SeatLayout.seatX.getValue(if (actor.name == "grandpa") CharacterId.GRANDPA else CharacterId.GRANDMA)
}
