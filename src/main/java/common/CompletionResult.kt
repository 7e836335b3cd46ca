package common

/** The result of a listener that has nothing to return. */
object CompletionResult
