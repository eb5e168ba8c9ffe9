// Stand-in for the host's panel toolkit: a panel of layers that it animates on a Swing timer and
// paints by order; a click on a layer reaches the action handler.
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ReaderPanel extends JPanel {

    private final List<Layer> layers = new ArrayList<>();
    private final Hashtable ids = new Hashtable();
    private final Timer timer;
    private ActionListener handler;
    private volatile boolean repaintEnabled = true;
    private volatile long disabledAt;
    private volatile int updateTimeout;
    private Sprite hovered;

    public ReaderPanel(PluginHost host, int w, int h, int updateTimeout, int frameMs) {
        super(null);
        setSize(w, h);
        this.updateTimeout = updateTimeout;
        timer = new Timer(frameMs, e -> tick());
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                hover(e.getPoint());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                click(e.getPoint());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // The panel animates while it is on screen
    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    public Layer getLayer(String id) {
        synchronized (Layer.LOCK) {
            return (Layer) ids.get(id);
        }
    }

    public Layer createGroup(String id) {
        Layer group = new Layer(0, id);
        addLayer(group);
        return group;
    }

    public Layer createChildGroup(String id, String parentId) {
        Layer group = createGroup(id);
        group.setParent(parentId);
        return group;
    }

    public void addLayer(Layer l) {
        put(l, false);
    }

    // Goes below the layers of the same order
    public void insertLayer(Layer l) {
        put(l, true);
    }

    private void put(Layer l, boolean first) {
        synchronized (Layer.LOCK) {
            if (l.id != null)
                layers.remove(ids.put(l.id, l));
            l.panel = this;
            layers.add(first ? 0 : layers.size(), l);
        }
    }

    // Removes the layer and all below it
    public void removeGroup(String id) {
        synchronized (Layer.LOCK) {
            Layer group = getLayer(id);
            if (group != null)
                remove(group);
        }
    }

    void remove(Layer group) {
        synchronized (Layer.LOCK) {
            for (Layer l : getGroupLayers(group.id, false))
                forget(l);
            forget(group);
        }
    }

    private void forget(Layer l) {
        layers.remove(l);
        if (l.id != null)
            ids.remove(l.id, l);
    }

    // The group's direct children, or all layers below it
    public List<Layer> getGroupLayers(String id, boolean direct) {
        synchronized (Layer.LOCK) {
            Layer group = id == null ? null : getLayer(id);
            List<Layer> found = new ArrayList<>();
            for (Layer l : layers) {
                if (direct ? l.parentLayer() == group : group != null && l.isBelow(group))
                    found.add(l);
            }
            return found;
        }
    }

    // Runs every layer's keyframes up to now
    public void updateLayers() {
        long now = System.nanoTime();
        synchronized (Layer.LOCK) {
            for (Layer l : layers.toArray(new Layer[0]))
                l.step(now);
        }
    }

    private void tick() {
        updateLayers();
        if (repaintEnabled || System.currentTimeMillis() - disabledAt > updateTimeout)
            repaint();
    }

    // While disabled, frames are not painted, for at most the update timeout
    public void setRepaintEnabled(boolean enabled) {
        if (!enabled && repaintEnabled)
            disabledAt = System.currentTimeMillis();
        repaintEnabled = enabled;
    }

    public void setUpdateTimeout(int ms) {
        updateTimeout = ms;
    }

    public void flush() {
        repaint();
    }

    // Images here are already in memory
    public void registerImage(ImageResource image) {
    }

    public void setBuffered(boolean buffered) {
        setDoubleBuffered(buffered);
    }

    public void setCanvasSize(int w, int h) {
        setSize(w, h);
    }

    public void applyBackground(Color c) {
        setBackground(c);
    }

    public void setActionHandler(ActionListener handler) {
        this.handler = handler;
    }

    public void setProperty(String key, Object value) {
        putClientProperty(key, value);
    }

    public Object getProperty(String key) {
        return getClientProperty(key);
    }

    private List<Layer> sorted() {
        List<Layer> s = new ArrayList<>(layers);
        s.sort((a, b) -> a.order - b.order);
        return s;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        synchronized (Layer.LOCK) {
            for (Layer l : sorted()) {
                float a = l.visibility();
                if (a <= 0)
                    continue;
                Graphics2D g2 = (Graphics2D) g.create();
                g2.transform(l.transform());
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1, a)));
                l.paint(g2);
                g2.dispose();
            }
        }
    }

    // The topmost visible layer under p that takes clicks, or else the topmost visible sprite
    private Layer layerAt(Point p, boolean click) {
        synchronized (Layer.LOCK) {
            List<Layer> s = sorted();
            for (int i = s.size() - 1; i >= 0; i--) {
                Layer l = s.get(i);
                boolean wanted = click ? l.clickable && l.actionCommand != null : l instanceof Sprite;
                if (wanted && l.visibility() > 0 && l.contains(p))
                    return l;
            }
            return null;
        }
    }

    private void click(Point p) {
        Layer l = layerAt(p, true);
        if (l != null && handler != null)
            handler.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, l.actionCommand));
    }

    private void hover(Point p) {
        Layer target = layerAt(p, true);
        setCursor(target != null && target.cursor != null ? target.cursor : Cursor.getDefaultCursor());
        synchronized (Layer.LOCK) {
            if (hovered != null)
                hovered.hover = false;
            hovered = (Sprite) layerAt(p, false);
            if (hovered != null)
                hovered.hover = true;
        }
        repaint();
    }
}
