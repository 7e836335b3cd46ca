package app.cats

import script.ScreenHost
import village.SceneContent
import village.ScriptSpineActor

/**
 * The place [script]'s actor goes to for this target, as a scene content it plays: a target with a
 * position is that point (x, z), walked to; a script target is the partner that script plays, so
 * the actor stays where it stands and turns to face it.
 */
internal fun ScreenHost.Target.sceneContent(script: ScriptSpineActor): SceneContent {
    val point = position
    if (point != null) {
        return SceneContent(point.v[0], point.v[1])
    }
    val content = SceneContent()
    // The partner counts only for a script target whose script has an actor. Otherwise the content
    // carries no direction.
    val partner = (this as? ScreenHost.ScriptTarget)?.script?.takeIf { it.hasActor }?.actor
    if (partner != null) {
        // The actor faces left (1) when the partner stands to its left, and right (2) otherwise,
        // including at the same x.
        content.setDirection(if (partner.worldX < script.actor.worldX) 1 else 2)
    }
    return content
}
