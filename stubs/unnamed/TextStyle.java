// Stand-in for the host's panel toolkit: the text of a TextBox and how it is set.
package unnamed;

import java.awt.Window;

public class TextStyle {

    volatile String text = "";
    float fontSize = 11;

    // The owner of the host's text dialogs; the text here opens none
    public void setOwner(Window owner) {
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public void setContent(String content) {
        text = content;
    }

    // The flag is not used here
    public void setText(String text, boolean flag) {
        this.text = text;
    }

    // The text here is only painted, never edited or scrolled
    public void setEditable(boolean editable) {
    }

    public void setScrollable(boolean scrollable) {
    }
}
