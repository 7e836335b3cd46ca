package scene

/** Grandpa feeds the dog sugar: the arena's name for app.cats.DogSausageScript. */
typealias SugarScene = app.cats.DogSausageScript
