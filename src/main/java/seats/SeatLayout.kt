package seats

import village.CharacterId

/**
 * Where each human sits on the bench: the x offset of the seat from the bench node (34), grandpa on
 * the left seat, grandma on the right one; the seat itself lies 65 units deep from the node.
 */
object SeatLayout {
    /**
     * Negative x lies left of the node, so the two seats are 110 units apart.
     */
    val seatX: Map<CharacterId, Float> = mapOf(CharacterId.GRANDPA to -55f, CharacterId.GRANDMA to 55f)

    fun seatPositions(): Map<CharacterId, Float> = seatX
}
