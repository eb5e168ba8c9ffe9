// Stand-in for the host application's reader window: a frame over a card panel.
package unnamed;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ReaderWindow extends JFrame {

    private static final List open = new Vector();

    private final PluginHost host;
    private final String windowId;
    private final JPanel content = new JPanel(new CardLayout());
    private final Hashtable cards = new Hashtable();

    public ReaderWindow(PluginHost host, String windowId) {
        super(windowId);
        this.host = host;
        this.windowId = windowId;
        setContentPane(content);
        open.add(this);
    }

    // The open windows with that id for that host
    public static List findAll(String windowId, PluginHost host) {
        List found = new Vector();
        for (Object o : open.toArray()) {
            ReaderWindow w = (ReaderWindow) o;
            if (w.host == host && w.windowId.equals(windowId))
                found.add(w);
        }
        return found;
    }

    public String getWindowId() {
        return windowId;
    }

    public Component getCard(String name) {
        return (Component) cards.get(name);
    }

    public void putCard(String name, Component c) {
        cards.put(name, c);
        if (c.getParent() != content)
            content.add(c, name);
    }

    @Override
    public void dispose() {
        open.remove(this);
        super.dispose();
    }
}
