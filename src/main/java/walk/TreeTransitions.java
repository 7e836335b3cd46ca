/*
 * Sets up the walk transitions from the tree. Its two scenes share id 8 and the owner but have
 * durations of 200 and 600 and different targets, the second built with the four-argument Target
 * form. The backward clip plays the tree-to-road animation and the forward clip plays the
 * tree-to-bench one.
 */
package walk;

import anim.Animations;

import village.SceneContent;

public final class TreeTransitions extends WalkTransitionBase {
	private final Animations.Clip benchTransition
	= new Animations.Clip("walk/transition/tree_to_bench", false);

	private final Animations.Clip roadTransition
	= new Animations.Clip("walk/transition/tree_to_road", false);

	public TreeTransitions(float mapScale) {
		super(WalkTransitionBase.Place.TREE, mapScale);
		SceneContent[] scenes = new SceneContent[]{null, null};

		SceneContent scene = new SceneContent(8);
		scene.setOwner(getOwner());
		scene.setDuration(200.0f);
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(3, 2)});
		scenes[0] = scene;

		scene = new SceneContent(8);
		scene.setOwner(getOwner());
		scene.setDuration(600.0f);
		scene.setTargets(new SceneContent.Target[]{new SceneContent.Target(4, 0, 2, null)});
		scenes[1] = scene;

		setScenes(scenes);
	}

	@Override
	public Animations.Clip getBackwardTransition() {
		return roadTransition;
	}

	@Override
	public Animations.Clip getForwardTransition() {
		return benchTransition;
	}
}
