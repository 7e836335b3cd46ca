package village

/**
 * The spot and stance a scene starts its actor at (GrandpaWorkout's landscapeRef): an
 * ActorController.
 */
typealias Waypoint = ActorController
