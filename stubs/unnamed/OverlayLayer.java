// Stand-in for the host's panel toolkit: a filled area, w x h centred on its position, or the
// shape its keyframe gives.
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class OverlayLayer extends Layer {

    private final Color color;

    public OverlayLayer(int order, String id, Color color, int w, int h) {
        super(order, id);
        this.color = color;
        setSize(w, h);
    }

    @Override
    Shape bounds() {
        return shape != null ? shape : super.bounds();
    }

    @Override
    void paint(Graphics2D g) {
        Shape s = bounds();
        if (s != null) {
            g.setColor(color);
            g.fill(s);
        }
    }
}
