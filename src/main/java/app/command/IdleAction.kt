package app.command

/** Leaves the actor idle: the script's turn is over, as Complete. */
typealias IdleAction = Complete
