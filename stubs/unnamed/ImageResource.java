// Stand-in for the host application's image resource: an image and its name.
package unnamed;

import java.awt.image.BufferedImage;

public class ImageResource {

    public final String name;
    public final BufferedImage image;

    public ImageResource(String name, BufferedImage image) {
        this.name = name;
        this.image = image;
    }
}
