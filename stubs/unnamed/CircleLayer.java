// Stand-in for the host's panel toolkit: a shape drawn around its position, filled or outlined.
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public class CircleLayer extends Layer {

    private final Color color;
    private final boolean antialias;
    private Stroke stroke = new BasicStroke();
    private boolean outlineOnly;

    public CircleLayer(int order, String id, Color color, Shape shape, boolean antialias) {
        super(order, id);
        this.color = color;
        this.shape = shape;
        this.antialias = antialias;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setOutlineOnly(boolean outlineOnly) {
        this.outlineOnly = outlineOnly;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    @Override
    void paint(Graphics2D g) {
        if (shape == null)
            return;
        if (antialias)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.setStroke(stroke);
        if (outlineOnly)
            g.draw(shape);
        else
            g.fill(shape);
    }
}
