package walk;

import anim.Animations;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import level.Level;
import map.VillageLevel;
import village.SceneContent;

/**
 * A level of the village walk area at one place (ROAD, TREE, BENCH, BACKYARD, front to back): its
 * depth, its x range, its scenes (the spots where an animal may change level) and the clips of the
 * walk transitions to the level above (forward) and below (backward). Constructed with a point
 * and no map scale, it is a walk target on a level.
 */
public class WalkTransitionBase extends VillageLevel {

	/** The places of the walk area, front to back; each is a level id. */
	public enum Place implements VillageLevel.Id, Surface, TerrainType {
		/**
		 * Order matters: the ordinal indexes PLACE_Z and gives getRow, so the places must stay
		 * front to back.
		 */
		ROAD, TREE, BENCH, BACKYARD;

		@Override
		public String getValue() {
			// The level id is the lower-case name ("road"); Locale.ROOT keeps it the same under
			// every device locale.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** The places as the ground an actor stands on. */
	public interface Surface {
		/**
		 * These are the same enum constants, so any alias compares equal to its Place.
		 */
		Surface ROAD = Place.ROAD;
		Surface TREE = Place.TREE;
		Surface BENCH = Place.BENCH;
		Surface BACKYARD = Place.BACKYARD;
	}

	/** The places as terrain types. */
	public interface TerrainType {
		TerrainType ROAD = Place.ROAD;
		TerrainType TREE = Place.TREE;
		TerrainType BENCH = Place.BENCH;
		TerrainType BACKYARD = Place.BACKYARD;
	}

	/** The places under the other names the files give them. */
	public static final class Spot {
		public static final Place ROAD = Place.ROAD;
		public static final Place TREE = Place.TREE;
		public static final Place BENCH = Place.BENCH;
		public static final Place BACKYARD = Place.BACKYARD;

		private Spot() {
		}
	}

	public static final class WalkSpot {
		public static final Place ROAD = Place.ROAD;
		public static final Place TREE = Place.TREE;
		public static final Place BENCH = Place.BENCH;
		public static final Place BACKYARD = Place.BACKYARD;

		private WalkSpot() {
		}
	}

	public static final class Kind {
		public static final Place ROAD = Place.ROAD;
		public static final Place TREE = Place.TREE;
		public static final Place BENCH = Place.BENCH;
		public static final Place BACKYARD = Place.BACKYARD;

		private Kind() {
		}
	}

	public static final class Type {
		public static final Place ROAD = Place.ROAD;
		public static final Place TREE = Place.TREE;
		public static final Place BENCH = Place.BENCH;
		public static final Place BACKYARD = Place.BACKYARD;

		private Type() {
		}
	}

	/** An x range, [min, max]. */
	public static final class XRange {
		public final float min;
		public final float max;

		public XRange(float min, float max) {
			this.min = min;
			this.max = max;
		}
	}

	/** Depth of each place in map units, front to back. */
	private static final float[] PLACE_Z = {700f, 900f, 1150f, 1450f};

	private final XRange xRange;
	private final List<SceneContent> scenes = new ArrayList<>();

	public WalkTransitionBase(Place place, float mapScale) {
		super(place);
		// Depth is the map depth times mapScale: BENCH at scale 0.5 gives 575.
		setWorldZ(PLACE_Z[place.ordinal()] * mapScale);
		xRange = new XRange(WalkBounds.getLeft(), WalkBounds.getRight());
	}

	/** A walk target on no particular level. */
	public WalkTransitionBase() {
		// No depth is set here; the base class default stays.
		super(Level.Id.INSTANCE.none());
		xRange = new XRange(WalkBounds.getLeft(), WalkBounds.getRight());
	}

	/** A walk target at [x] on the level [place]. */
	public WalkTransitionBase(float x, Level.LevelId place) {
		super(place);
		xRange = new XRange(WalkBounds.getLeft(), WalkBounds.getRight());
		// Only the target x is set; the depth keeps the base default.
		setTargetX(x);
	}

	/** The level that owns the scenes: this one. */
	public WalkTransitionBase getOwner() {
		return this;
	}

	public void setScenes(SceneContent[] scenes) {
		// Replaces the scenes rather than adding to them.
		this.scenes.clear();
		// The elements are copied, so later writes to the passed array don't reach the level.
		this.scenes.addAll(Arrays.asList(scenes));
	}

	/** The scenes of this level, in order. */
	public List<SceneContent> getContents() {
		// A read-only view: it follows later setScenes calls but can't change the list.
		return Collections.unmodifiableList(scenes);
	}

	/** The clip of the walk up to the level behind, or null. */
	public Animations.Clip getForwardTransition() {
		// Always null on this class.
		return null;
	}

	/** The clip of the walk down to the level in front, or null. */
	public Animations.Clip getBackwardTransition() {
		return null;
	}

	public XRange getXRange() {
		return xRange;
	}

	/** The x at which an animal walking in [direction] leaves the level: the far end. */
	public float getExitX(int direction) {
		// Only 2 counts as rightwards (leaving at max); every other direction leaves at min.
		return direction == 2 ? xRange.max : xRange.min;
	}

	/** The x at which an animal walking in [direction] comes onto the level: the near end. */
	public float getEntryX(int direction) {
		// Mirror of getExitX: 2 comes on at min, anything else at max.
		return direction == 2 ? xRange.min : xRange.max;
	}

	/** The depth of the level's ground. */
	public float groundY() {
		// Every depth getter below returns worldZ; only the names callers use differ.
		return getWorldZ();
	}

	/** The depth of the level: its ground's. */
	public float getZ() {
		return getWorldZ();
	}

	public float z() {
		return getWorldZ();
	}

	/** The depth of the level as the scenes that place by y read it: its ground's. */
	public float getY() {
		return getWorldZ();
	}

	/** The lower edge of the level as a tile of the walk grid: its ground's depth. */
	public float getBottom() {
		return getWorldZ();
	}

	/** The row of the level in the walk grid, counted from the front. */
	public int getRow() {
		Level.LevelId id = getId();
		// ROAD gives 0 and BACKYARD 3; an id that isn't a Place, such as none(), counts as row 0.
		return id instanceof Place ? ((Place) id).ordinal() : 0;
	}
}
