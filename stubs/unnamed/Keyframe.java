// Stand-in for the host's panel toolkit: one step of a layer's animation.
package unnamed;

import java.awt.Shape;

public class Keyframe {

    public int x, y;
    final int ms;
    // -1 keeps the alpha, NaN keeps scale and rotation
    final int alpha;
    final float scale, rotation;
    final boolean remove;
    final Shape shape;
    // False where the step stays at the current place
    boolean moves = true;
    Easing easing;
    KeyframeListener listener;
    long delay;
    volatile float progress;

    Keyframe(int ms, int x, int y, float scale, float rotationTurns, int alpha, boolean remove, Shape shape) {
        this.ms = ms;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotation = rotationTurns;
        this.alpha = alpha;
        this.remove = remove;
        this.shape = shape;
    }

    public Keyframe(int ms, int x, int y, float scale, float rotationTurns, int alpha, boolean remove) {
        this(ms, x, y, scale, rotationTurns, alpha, remove, null);
    }

    public Keyframe(int ms, int x, int y, int alpha, boolean remove) {
        this(ms, x, y, Float.NaN, Float.NaN, alpha, remove, null);
    }

    public Keyframe(int ms, int x, int y, int alpha) {
        this(ms, x, y, alpha, false);
    }

    public Keyframe(int ms, int x, int y, Shape shape) {
        this(ms, x, y, Float.NaN, Float.NaN, 255, false, shape);
    }

    public Keyframe(int ms, int x, int y) {
        this(ms, x, y, 255);
    }

    public Keyframe(int x, int y) {
        this(0, x, y);
    }

    public Keyframe withListener(KeyframeListener listener) {
        this.listener = listener;
        return this;
    }

    public Keyframe withEasing(Easing easing) {
        this.easing = easing;
        return this;
    }

    public Keyframe withDelay(Delay delay) {
        this.delay = delay.ms;
        return this;
    }

    // 0 to 1 over the keyframe's run
    public float getProgress() {
        return progress;
    }
}
