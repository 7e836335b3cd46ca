package mood

/**
 * Grandpa's mood when he comes out of the house (GrandpaStateController.mood(): 0, 1, 2).
 */
enum class Mood {
    /**
     * The order is 0, 1, 2 as mood() gives them; reordering the constants changes their ordinals.
     */
    NORMAL,
    HAPPY,
    SAD
}
