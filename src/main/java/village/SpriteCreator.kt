package village

import controller.DoorController
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** Makes the loose props scenes move about by hand (the dog's sausage), beside the house door. */
object SpriteCreator {
    /**
     * A hidden actor in the door actor's layer of [doorController], for a scene to place
     * ([LandscapeActor.setWorldPositionXZ]) and show; it holds no art of its own.
     */
    fun create(doorController: DoorController): LandscapeActor {
        // checkNotNull throws IllegalStateException when there is no door actor, so this must run
        // after the door actor exists.
        val door = checkNotNull(doorController.doorActor())
        val sprite = LandscapeActor(door.landscapeView, DisplayObject())
        sprite.name = "sprite"
        // It stays hidden until a scene places it and shows it.
        sprite.isVisible = false
        door.requireParent().addChild(sprite)
        return sprite
    }
}
