// Stand-in for the host application: it keeps what the plug-in asks of it and plays the host's part.
package unnamed;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class PluginHost {

    // Each request of the plug-in, in order, as text
    public final List requests = new Vector();

    final List listeners = new Vector();
    private final Hashtable commands = new Hashtable();
    private final MessageData.Factory messages = new MessageData.Factory();
    private volatile boolean ready;

    private void record(String request) {
        System.out.println(request);
        requests.add(request);
    }

    public void addListener(EventHandler l) {
        listeners.add(l);
    }

    public void removeListener(EventHandler l) {
        listeners.remove(l);
    }

    public void registerCommand(String name, FeatureSet f) {
        commands.put(name, f);
    }

    public void unregisterCommand(String name, FeatureSet f) {
        commands.remove(name, f);
    }

    // The host keeps plug-in classes for its own lookups; nothing needs them here
    public void registerClass(Class c) {
    }

    public boolean isReady() {
        return ready;
    }

    public String getState() {
        return ready ? "ready" : "waiting";
    }

    public Dialog getActiveDialog() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return w instanceof Dialog ? (Dialog) w : null;
    }

    public void execute(String command, Object arg, Frame win, boolean a, boolean b, boolean c) {
        record("execute " + command);
    }

    public MessageData.Factory messages() {
        return messages;
    }

    public void send(MessageData m) {
        record("send " + m);
    }

    public void cancel() {
        record("cancel");
    }

    public void prefetch(String path) {
        record("prefetch " + path);
    }

    public void load(String path) {
        record("load " + path);
    }

    public void unload(String path) {
        record("unload " + path);
    }

    // The art is missing: every image is a small plain grey square
    public ImageResource getImage(String name) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        return new ImageResource(name, img);
    }

    public ImageResource getPanelImage(String name, ReaderPanel panel) {
        return getImage(name);
    }

    public void reportError(String message, Exception ex, String detail) {
        System.err.println(message + " " + detail);
        ex.printStackTrace();
    }

    // The host's part: deliver a server message, run a registered command, become ready or not

    public void deliver(MessageData m) {
        for (Object l : listeners.toArray())
            ((EventHandler) l).handleMessage(m);
    }

    public boolean command(String name, String opt) {
        FeatureSet f = (FeatureSet) commands.get(name);
        return f != null && f.onCommand(name, opt, null, null);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        AppContext.properties.firePropertyChange(StringTable.get(ready ? 10489 : 3111), null, Boolean.TRUE);
    }
}
