/*
 * Holds the conditions attached to a script: allowed seasons, cloud ids, ranges for temperature,
 * water temperature and hour, and three ignore flags.
 */
package village

import math.Range
import season.LandscapeSeason

/**
 * Each range defaults to the full Int span, seasons to LandscapeSeason.ALL and clouds to empty; of
 * the three flags, only ignoreSleep starts false.
 */
data class ScriptCondition(
    val seasons: List<LandscapeSeason> = LandscapeSeason.ALL,
    val clouds: List<CloudId> = emptyList(),
    val temp: Range = Range(Int.MIN_VALUE, Int.MAX_VALUE),
    val waterTemp: Range = Range(Int.MIN_VALUE, Int.MAX_VALUE),
    val hour: Range = Range(Int.MIN_VALUE, Int.MAX_VALUE),
    val ignoreSleep: Boolean = false,
    val ignorePrecip: Boolean = true,
    val ignoreOvercast: Boolean = true,
) {
    override fun toString(): String =
        "YoScriptCondition(seasons=$seasons, clouds=$clouds, temp=$temp, waterTemp=$waterTemp, hour=$hour" +
            ", ignoreSleep=$ignoreSleep, ignorePrecip=$ignorePrecip, ignoreOvercast=$ignoreOvercast)"
}
