// Stand-in for the host application's text helpers.
package unnamed;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TextMetrics {

    // Config values are URL-encoded
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static int width(String s, Font font) {
        return (int) Math.ceil(font.getStringBounds(s, new FontRenderContext(null, true, true)).getWidth());
    }

    // The text without its <...> tags; the flag is not used here
    public static String stripMarkup(String s, boolean flag) {
        return s.replaceAll("<[^>]*>", "");
    }
}
