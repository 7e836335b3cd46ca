/*
 * Sets up the walk transition from the road. Its two scenes both use id 0 and the shared owner,
 * and differ only in their single target, (3, 1) against (3, 2). Only the forward clip is
 * overridden, and it plays the road-to-tree animation.
 */
package walk;

import anim.Animations;

import village.SceneContent;

public final class RoadToTreeTransition extends WalkTransitionBase {
	private final Animations.Clip treeTransition
	= new Animations.Clip("walk/transition/road_to_tree", false);

	public RoadToTreeTransition(float mapScale) {
		super(WalkTransitionBase.Place.ROAD, mapScale);
		SceneContent[] scenes = new SceneContent[2];
		SceneContent scene = new SceneContent(0);
		scene.setOwner(getOwner());
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(3, 1)});
		scenes[0] = scene;
		scene = new SceneContent(0);
		scene.setOwner(getOwner());
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(3, 2)});
		scenes[1] = scene;
		setScenes(scenes);
	}

	@Override
	public Animations.Clip getForwardTransition() {
		return treeTransition;
	}
}
