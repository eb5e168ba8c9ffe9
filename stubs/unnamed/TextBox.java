// Stand-in for the host's panel toolkit: a box of text, markup stripped, centred on its position.
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

public class TextBox extends Layer {

    private final TextStyle style = new TextStyle();
    private boolean autoSize;
    // The sprite this box is the tooltip of
    Sprite owner;

    // The four settings of the host's text engine after the size are not used here
    public TextBox(int order, PluginHost host, String id, int w, int h, boolean scroll, int fadeInMs, int fadeOutMs, boolean wrap) {
        super(order, id);
        setSize(w, h);
    }

    public TextStyle getTextStyle() {
        return style;
    }

    // Sizes the box to its text
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    private Font font() {
        return UiUtils.font(false, false, Math.round(style.fontSize));
    }

    private String shown() {
        return TextMetrics.stripMarkup(style.text, false);
    }

    @Override
    float ownAlpha() {
        return owner != null && owner.hover ? 1 : super.ownAlpha();
    }

    @Override
    Shape bounds() {
        if (autoSize)
            setSize(TextMetrics.width(shown(), font()) + 20, Math.round(style.fontSize) + 16);
        return super.bounds();
    }

    @Override
    void paint(Graphics2D g) {
        Rectangle r = (Rectangle) bounds();
        if (r == null)
            return;
        g.setColor(new Color(250, 248, 236));
        g.fill(r);
        g.setColor(Color.DARK_GRAY);
        g.draw(r);
        g.clip(r);
        g.setFont(font());
        g.drawString(shown(), r.x + 10, r.y + 8 + g.getFontMetrics().getAscent());
    }
}
