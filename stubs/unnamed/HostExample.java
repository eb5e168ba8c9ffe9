// Stand-in for the host application's start: it does the host's part for the plug-in and no more.
package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import raltenia.RalteNiaModule;
import raltenia.RalteNiaModule2;

public class HostExample {

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost();
        ReaderWindow window = new ReaderWindow(host, StringTable.get(137076));
        window.putCard(StringTable.get(137044), new JPanel());
        window.setSize(800, 600);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setVisible(true);

        new RalteNiaModule2();
        Hashtable conf = new Hashtable();
        conf.put(StringTable.get(133649), StringTable.get(4176));
        // The host attaches on its event thread, where the plug-in's scheduled tasks run too
        SwingUtilities.invokeAndWait(() -> new RalteNiaModule().attach(RalteNiaModule.class.getName(), host, new DocumentModel(), null, conf));
        AppContext.properties.firePropertyChange(StringTable.get(11519), null, window);
        // The server answers the start request that the plug-in sends once its panel is in
        while (!(window.getCard(StringTable.get(137044)) instanceof ReaderPanel))
            Thread.sleep(50);

        MessageData markers = host.messages().create(StringTable.get(135669));
        Vector list = new Vector();
        list.add(marker(1, 220, 300, false));
        list.add(marker(2, 380, 220, false));
        list.add(marker(3, 560, 400, true));
        markers.put(StringTable.get(135691), list);
        markers.put(StringTable.get(135699), 1);
        host.deliver(markers);

        MessageData period = host.messages().create(StringTable.get(137462));
        period.put(StringTable.get(137468), 0);
        period.put(StringTable.get(137481), 30000);
        host.deliver(period);
        host.setReady(true);
    }

    static MessageData marker(int id, int x, int y, boolean locked) {
        MessageData m = new MessageData(StringTable.get(135691));
        m.put(StringTable.get(135699), id);
        m.put(StringTable.get(-8525), x);
        m.put(StringTable.get(-8517), y);
        m.put(StringTable.get(10418), StringTable.get(10418) + id);
        m.put(StringTable.get(137664), StringTable.get(137664));
        m.put(StringTable.get(137683), locked);
        return m;
    }
}
