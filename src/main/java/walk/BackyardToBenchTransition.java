/*
 * Sets up the walk transition from the backyard. The constructor registers two scenes, ids 11 and
 * 15, each owned by the base class's owner and given a single target. Of the two transition clips,
 * only the backward one is overridden here.
 */
package walk;

import anim.Animations;

import village.SceneContent;

public final class BackyardToBenchTransition extends WalkTransitionBase {

	private final Animations.Clip benchTransition
	= new Animations.Clip("walk/transition/backyard_to_bench", true);

	public BackyardToBenchTransition(float mapScale) {
		super(WalkTransitionBase.Place.BACKYARD, mapScale);

		SceneContent[] scenes = new SceneContent[]{null, null};
		SceneContent scene;

		scene = new SceneContent(11);
		scene.setOwner(getOwner());
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(4, 2)});
		scenes[0] = scene;

		scene = new SceneContent(15);
		scene.setOwner(getOwner());
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(4, 1)});
		scenes[1] = scene;

		setScenes(scenes);
	}

	@Override
	public Animations.Clip getBackwardTransition() {
		return benchTransition;
	}
}
