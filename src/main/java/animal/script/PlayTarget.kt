package animal.script

/** A target the dog plays at on the bench level (music, a human): a target script of an animal. */
typealias PlayTarget = TargetScriptAnimal
