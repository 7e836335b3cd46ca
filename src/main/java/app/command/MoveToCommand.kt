package app.command

import geom.Point

/**
 * Moves the actor to the world position [point] (x, z) in the current gait (SetModeCommand), as
 * WalkTo does for a node. The setters tune the move; the placeholder motion honours the speed.
 */
open class MoveToCommand(private val point: Point) : WalkTo(point) {
    /**
     * Each setter only records its value on this command.
     */
    private var noSlowdown = false
    private var forced = false
    private var noTurn = false
    private var fast = false
    private var waitForEnd = false
    /**
     * Speed, acceleration and deceleration stay NaN until set; distance stays 0.
     */
    private var speed = Float.NaN
    private var acceleration = Float.NaN
    private var deceleration = Float.NaN
    private var distance = 0f

    override fun describe(): String = "moveTo(${point.v[0]}, ${point.v[1]})"

    fun setNoSlowdown(value: Boolean) {
        noSlowdown = value
    }

    fun setForced(value: Boolean) {
        forced = value
    }

    fun setNoTurn(value: Boolean) {
        noTurn = value
    }

    fun setFast(value: Boolean) {
        fast = value
    }

    fun setWaitForEnd(value: Boolean) {
        waitForEnd = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setAcceleration(value: Float) {
        acceleration = value
    }

    fun setDeceleration(value: Float) {
        deceleration = value
    }

    fun setDistance(value: Float) {
        distance = value
    }

    /**
     * The Int overload converts its value and stores it as a Float.
     */
    fun setDistance(value: Int) = setDistance(value.toFloat())
}

/**
 * MoveCommand and TargetMoveCommand are MoveToCommand.
 */
typealias MoveCommand = MoveToCommand

typealias TargetMoveCommand = MoveToCommand

/** Sets off to [point] like MoveToCommand; [setSilence] and [setErase] are kept for the caller. */
class SetPositionCommand(point: Point) : MoveToCommand(point) {
    /**
     * Silence and erase are only stored.
     */
    private var silence = false
    private var erase = false

    fun setSilence(value: Boolean) {
        silence = value
    }

    fun setErase(value: Boolean) {
        erase = value
    }
}
