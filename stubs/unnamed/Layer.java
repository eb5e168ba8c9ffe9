// Stand-in for the host's panel toolkit: a layer of a ReaderPanel, moved by its keyframes.
package unnamed;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Layer {

    // The one lock that guards the layers and their panels
    static final Object LOCK = new Object();

    final int order;
    final String id;
    String parent;
    ReaderPanel panel;
    int width, height;
    String actionCommand;
    boolean clickable = true;
    Cursor cursor;
    private final Hashtable attributes = new Hashtable();

    private final List<Keyframe> queue = new ArrayList<>();
    Keyframe last;
    private Keyframe current;
    private long begin = -1;
    private int count;

    // Where the layer stands; it is painted once a keyframe has placed it
    boolean placed;
    double x, y;
    float alpha = 255, scale = 1, rotation;
    Shape shape;
    private double fromX, fromY;
    private float fromAlpha, fromScale, fromRotation;

    Layer(int order, String id) {
        this.order = order;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ReaderPanel getPanel() {
        return panel;
    }

    // Position is relative to the parent, and alpha multiplies down the parents
    public void setParent(String id) {
        parent = id;
    }

    public void addKeyframe(Keyframe kf) {
        synchronized (LOCK) {
            queue.add(kf);
            last = kf;
        }
    }

    // Replaces what is queued
    public void setKeyframe(Keyframe kf) {
        synchronized (LOCK) {
            clearAnimation();
            addKeyframe(kf);
        }
    }

    // Drops what is queued; the layer stays where the last frame left it
    public void clearAnimation() {
        synchronized (LOCK) {
            queue.clear();
            current = null;
            begin = -1;
        }
    }

    public void resetAnimation() {
        clearAnimation();
    }

    public void setTransition(Transition t) {
        setKeyframe(t);
    }

    public void addTransition(Transition t) {
        addKeyframe(t);
    }

    // The place on the panel
    public Point2D getPosition() {
        synchronized (LOCK) {
            return panel == null ? null : transform().transform(new Point2D.Double(), null);
        }
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setActionCommand(String command) {
        actionCommand = command;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    // The panel repaints every layer on each frame, so static ones need nothing else
    public void setStatic(boolean isStatic) {
    }

    Layer parentLayer() {
        return parent == null || panel == null ? null : panel.getLayer(parent);
    }

    boolean isBelow(Layer group) {
        for (Layer p = parentLayer(); p != null; p = p.parentLayer())
            if (p == group)
                return true;
        return false;
    }

    AffineTransform transform() {
        Layer p = parentLayer();
        AffineTransform t = p == null ? new AffineTransform() : p.transform();
        t.translate(x, y);
        t.rotate(rotation * 2 * Math.PI);
        t.scale(scale, scale);
        return t;
    }

    float ownAlpha() {
        return placed ? alpha / 255f : 0;
    }

    // Alpha on the panel, 0 to 1
    float visibility() {
        Layer p = parentLayer();
        return p == null ? ownAlpha() : ownAlpha() * p.visibility();
    }

    // The area that takes the pointer, around the layer's position
    Shape bounds() {
        return width > 0 && height > 0 ? new Rectangle(-width / 2, -height / 2, width, height) : null;
    }

    boolean contains(Point2D p) {
        Shape b = bounds();
        try {
            return b != null && b.contains(transform().inverseTransform(p, null));
        } catch (NoninvertibleTransformException ex) {
            return false;
        }
    }

    void paint(Graphics2D g) {
    }

    // Runs the keyframes up to now: each goes from where the previous ended to its own values
    void step(long now) {
        while (true) {
            if (current == null) {
                if (queue.isEmpty())
                    return;
                current = queue.remove(0);
                if (begin < 0)
                    begin = now;
                fromX = x;
                fromY = y;
                fromAlpha = alpha;
                fromScale = scale;
                fromRotation = rotation;
                if (current.shape != null)
                    shape = current.shape;
                count++;
            }
            Keyframe k = current;
            long start = begin + k.delay * 1000000L;
            if (now < start)
                return;
            placed = true;
            float p = k.ms <= 0 ? 1 : Math.min(1f, (now - start) / (k.ms * 1e6f));
            float e = k.easing == null ? p : k.easing.ease(p);
            if (k.moves) {
                x = fromX + (k.x - fromX) * e;
                y = fromY + (k.y - fromY) * e;
            }
            if (k.alpha >= 0)
                alpha = fromAlpha + (k.alpha - fromAlpha) * e;
            if (!Float.isNaN(k.scale))
                scale = fromScale + (k.scale - fromScale) * e;
            if (!Float.isNaN(k.rotation))
                rotation = fromRotation + (k.rotation - fromRotation) * e;
            k.progress = p;
            if (k.listener != null)
                k.listener.onFrame(k, this, new Timeline(now), count, 0, (now - start) / 1e6f, e, p, 0, shape);
            if (p < 1 || current != k)
                return;
            current = null;
            if (k.remove) {
                if (panel != null)
                    panel.remove(this);
                return;
            }
            // The next keyframe starts where this one ended
            begin = queue.isEmpty() ? -1 : start + Math.max(0, k.ms) * 1000000L;
        }
    }
}
