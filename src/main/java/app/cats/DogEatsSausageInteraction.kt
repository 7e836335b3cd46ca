package app.cats

import scene.SausageScene

/** A grandpa-and-dog activity around food (the sausage and sugar scenes), as the arena types them. */
typealias DogEatsSausageInteraction = GrandpaDogActivity

/** The sausage scene, as grandpa's wander activity names it. */
typealias DogSausageInteraction = SausageScene
