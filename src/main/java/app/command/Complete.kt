package app.command

/**
 * Ends the script that runs it (its turn is over).
 */
open class Complete : Command() {
    override fun describe(): String = "complete"

    override fun execute() {
        // The script is finished first, then the command itself.
        location.finish()
        finish()
    }
}

/**
 * These aliases all name Complete.
 */
typealias FinishCommand = Complete

typealias EndCommand = Complete

typealias DoneCommand = Complete

typealias StopCommand = Complete
