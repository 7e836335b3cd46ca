package village

/**
 * A script's answer to an activity request (ScriptSpineActor.handleActivity): PASS leaves the
 * decision to the next script asked, REJECT refuses it, ACCEPT takes it.
 */
enum class ActivityResult {
    PASS,
    REJECT,
    ACCEPT
}

/**
 * This is the same type under a second name, so the two are interchangeable.
 */
typealias ActivityResponse = ActivityResult
