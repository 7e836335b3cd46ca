// Stand-in for the engine library's Spine track entry (rs.lib.mp.spine.SpineTrackEntry): one
// animation on one track, with its own time, duration, loop and speed, its completion callbacks and
// its listener. Java, so that Kotlin callers may use both trackTime and getTrackTime().
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    public static final int START = 0;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int EVENT = 5;

    final SpineAnimationState state;
    private final String animationName;
    private boolean loop;
    private float trackTime;
    private float trackDuration;
    private float timeScale = 1f;
    private float alpha = 1f;
    private float mixDuration;
    private boolean stopped;
    private int completions;
    private final List<Function0<Unit>> completeBlocks = new ArrayList<>();
    private Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener;

    /** Seconds to wait, once this entry is current, before its time starts. */
    float delay;

    /** The entry queued to follow this one. */
    SpineTrackEntry next;

    /** The events of the animation, time (seconds) and name; set when the entry starts. */
    List<Pair<Float, String>> events = Collections.emptyList();

    SpineTrackEntry(SpineAnimationState state, String animationName, boolean loop, float trackDuration) {
        this.state = state;
        this.animationName = animationName;
        this.loop = loop;
        this.trackDuration = trackDuration;
    }

    /** Null for the empty animation. */
    public String getAnimationName() {
        return animationName;
    }

    /** How much the entry weighs over the tracks below it, 0 to 1. */
    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean getLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Seconds since the entry started; keeps growing across loops. Setting it seeks. */
    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
        completions = Math.min(completions, loopsDone());
    }

    /** One loop's length in seconds; completion follows a shortened value. */
    public float getTrackDuration() {
        return trackDuration;
    }

    public void setTrackDuration(float trackDuration) {
        this.trackDuration = trackDuration;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    /** The frame shown (30 a second), counted from the start of the current loop. */
    public int getCurrentFrame() {
        float t = trackTime;
        if (loop && trackDuration > 0f) {
            t = t % trackDuration;
        }
        return (int) (t * 30f);
    }

    /** Seconds until the current loop (or the whole entry) ends; 0 once it has. */
    public float getTrackRemainingTime() {
        if (trackDuration <= 0f) {
            return 0f;
        }
        float t = loop ? trackTime % trackDuration : trackTime;
        return Math.max(0f, trackDuration - t);
    }

    /** Seconds over which this entry blends in from the one before it (drawing only). */
    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public boolean isComplete() {
        return trackTime >= trackDuration;
    }

    /** Freezes the entry: its time no longer advances, so setting trackTime holds a pose. */
    public void stop() {
        stopped = true;
    }

    /** Runs [block] once, when the entry is complete. */
    public void runOnComplete(Function0<Unit> block) {
        completeBlocks.add(block);
    }

    public Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> getListener() {
        return listener;
    }

    /** Told (state, type, entry, event name) on start (0), end (2), each completion (3), each event (5). */
    public void setListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    private int loopsDone() {
        if (trackDuration <= 0f) return 1;
        int loops = (int) Math.floor(trackTime / trackDuration);
        return loop ? loops : Math.min(loops, 1);
    }

    /** How many times an event at [eventTime] has been reached by [time]: once a loop cycle. */
    private int occurrences(float time, float eventTime) {
        if (time < eventTime) return 0;
        if (!loop || trackDuration <= 0f) return 1;
        return (int) Math.floor((time - eventTime) / trackDuration) + 1;
    }

    void fire(int type) {
        fire(type, "");
    }

    private void fire(int type, String eventName) {
        if (listener != null) {
            listener.invoke(state, type, this, eventName);
        }
    }

    /**
     * Advances by [dt] seconds, tells the listener of each event crossed and of each new
     * completion, and runs the completion blocks once the entry is complete. Returns the seconds of [dt] left over
     * past the first completion, or -1 while the entry is stopped or not complete.
     */
    float advance(float dt) {
        if (stopped) return -1f;
        float before = trackTime;
        trackTime += dt * timeScale;
        for (Pair<Float, String> event : events) {
            for (int i = occurrences(before, event.getFirst()); i < occurrences(trackTime, event.getFirst()); i++) {
                fire(EVENT, event.getSecond());
            }
        }
        int loops = loopsDone();
        if (loops > completions) {
            completions = loops;
            fire(COMPLETE);
        }
        if (!isComplete()) return -1f;
        List<Function0<Unit>> blocks = new ArrayList<>(completeBlocks);
        completeBlocks.clear();
        for (Function0<Unit> block : blocks) {
            block.invoke();
        }
        if (timeScale <= 0f) return 0f;
        return Math.min(dt, (trackTime - trackDuration) / timeScale);
    }
}
