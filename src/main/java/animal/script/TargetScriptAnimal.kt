/*
 * Base class for target scripts tied to one village level; the constructor sets levelId, which
 * toString reports.
 */
package animal.script

import map.VillageLevel
import village.TargetScript

abstract class TargetScriptAnimal(level: VillageLevel.Id): TargetScript() {
    init {
        levelId = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=" + levelId.value + ")"
    }
}
