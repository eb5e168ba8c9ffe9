// Stand-in for the host's panel toolkit: an image layer, centred on its position.
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class Sprite extends Layer {

    // The placeholder art looks alike in every state, so only the normal image is painted
    volatile ImageResource image;
    volatile boolean hover;

    public Sprite(int order, ImageResource image) {
        this(order, null, image, image, image, null);
    }

    public Sprite(int order, String id, ImageResource image, ImageResource hoverImage, ImageResource pressedImage, ImageResource disabledImage) {
        super(order, id);
        this.image = image;
    }

    public void setImage(ImageResource image) {
        this.image = image;
    }

    // Colours the image where it is not transparent
    public void setTint(Color tint) {
        BufferedImage src = image.image;
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.setComposite(AlphaComposite.SrcAtop);
        g.setColor(tint);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        image = new ImageResource(image.name, img);
    }

    // The last keyframe added
    public Keyframe getLastKeyframe() {
        return last;
    }

    // The text box hangs under the sprite at the keyframe's offset and shows while the pointer is over it
    public void attachTooltip(TextBox tooltip, Keyframe kf) {
        tooltip.setParent(id);
        tooltip.owner = this;
        tooltip.addKeyframe(kf);
    }

    @Override
    Shape bounds() {
        ImageResource r = image;
        return r == null ? null : new Rectangle(-r.image.getWidth() / 2, -r.image.getHeight() / 2, r.image.getWidth(), r.image.getHeight());
    }

    @Override
    void paint(Graphics2D g) {
        ImageResource r = image;
        if (r != null)
            g.drawImage(r.image, -r.image.getWidth() / 2, -r.image.getHeight() / 2, null);
    }
}
