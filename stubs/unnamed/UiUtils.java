// Stand-in for the host application's Swing helpers and theme.
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import javax.swing.SwingUtilities;

public class UiUtils {

    public static Color panelBackground = new Color(60, 70, 84);

    public static void invokeLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static void toFront(Window w) {
        w.toFront();
    }

    public static Font font(boolean bold, boolean italic, int size) {
        return new Font(Font.SANS_SERIF, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
    }
}
