package animal.script

/** The dog's base class as DogActor names it: the animal actor of Animal.kt. */
typealias AnimalScriptActor = Animal
