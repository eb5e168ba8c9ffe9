// Stand-in for the host application's colour palette.
package unnamed;

import java.awt.Color;

public class Palette {

    public static Color backdrop = new Color(40, 48, 60);
}
