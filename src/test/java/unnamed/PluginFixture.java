/*
 * Plays the host side for the tests, giving each test instance a fresh PluginHost and
 * RalteNiaModule and building a ReaderWindow on demand. Helpers attach on the event thread,
 * deliver marker messages and read back panel layers. open shows the window before attaching so
 * the plug-in finds it, and openWithMarkers builds on open by setting the host ready and
 * delivering three markers. closeAll runs after each test, calling ReadingTimerPlugin.disposeAll
 * and disposing the current window.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import raltenia.RalteNiaModule;
import raltenia.RalteNiaModule2;

// Plays the host for the tests: a host, its reader window and the plug-in attached to it
abstract class PluginFixture {

    /**
     * JUnit makes one instance per test method by default, so each test gets its own host and
     * plug-in.
     */
    PluginHost host = new PluginHost();
    /**
     * Set by window() and null until then, which closeAll checks.
     */
    ReaderWindow window;
    ReadingTimerPlugin plugin = new RalteNiaModule();

    @BeforeAll
    static void bootstrap() {
        // Runs once per test class before any test, and the instance itself is dropped.
        new RalteNiaModule2();
    }

    @AfterEach
    void closeAll() {
        ReadingTimerPlugin.disposeAll();
        if (window != null)
            window.dispose();
    }

    /**
     * Looks up a table string by id; the tests build every key, layer id and expected text from
     * these.
     */
    static String s(int id) {
        return StringTable.get(id);
    }

    /**
     * Pairs the arguments as key then value in order: an empty call gives an empty table, and an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Hashtable conf(String... keysAndValues) {
        Hashtable conf = new Hashtable();
        for (int i = 0; i < keysAndValues.length; i += 2)
            conf.put(keysAndValues[i], keysAndValues[i + 1]);
        return conf;
    }

    // On the event thread, as the host does
    boolean attach(Hashtable conf) {
        // A one-element array lets the lambda hand the result back out.
        boolean[] attached = new boolean[1];
        try {
            // invokeAndWait blocks until attach returns, and its checked exceptions are rethrown
            // unchecked.
            SwingUtilities.invokeAndWait(() -> attached[0] = plugin.attach(s(1), host, new DocumentModel(), null, conf));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return attached[0];
    }

    ReaderWindow window(boolean show) {
        // Replaces the field, so closeAll disposes only the window held there at the end.
        window = new ReaderWindow(host, s(137076));
        // An empty JPanel fills the card that the plug-in replaces with its ReaderPanel, which
        // panel() reads back.
        window.putCard(s(137044), new JPanel());
        if (show) {
            // The 800 by 600 size is what the overlay-width and corner checks in the tests rely
            // on.
            window.setSize(800, 600);
            window.setVisible(true);
        }
        return window;
    }

    ReaderPanel panel() {
        Component c = window.getCard(s(137044));
        // Gives null until the plug-in has put its ReaderPanel in the card.
        return c instanceof ReaderPanel ? (ReaderPanel) c : null;
    }

    // Window first, then attach: the plug-in finds the window and attaches its panel
    ReaderPanel open(Hashtable conf) {
        window(true);
        attach(conf);
        waitFor(() -> panel() != null);
        return panel();
    }

    // Opens, becomes ready and delivers the markers 1 (active) at 220,300, 2 at 280,300 and 3 (locked) at 600,500
    ReaderPanel openWithMarkers(Hashtable conf) {
        ReaderPanel panel = open(conf);
        host.setReady(true);
        deliverMarkers(1, HostExample.marker(1, 220, 300, false), HostExample.marker(2, 280, 300, false),
                HostExample.marker(3, 600, 500, true));
        // Waiting for the overlay to fade fully shows that the ready state has been applied before
        // the test acts.
        waitFor(() -> panel.getLayer(s(-9533)).visibility() == 0);
        return panel;
    }

    /**
     * The active id goes under the same key each marker uses for its own id, and the tests pass -1
     * for no active marker.
     */
    void deliverMarkers(int active, MessageData... markers) {
        MessageData m = host.messages().create(s(135669));
        m.put(s(135691), new Vector(java.util.Arrays.asList(markers)));
        m.put(s(135699), active);
        host.deliver(m);
    }

    String tooltip(int marker) {
        // Builds the tooltip layer's id from the marker number; a missing layer ends in a
        // NullPointerException rather than null.
        return ((TextBox) panel().getLayer(s(133984) + marker + s(134498))).getTextStyle().text;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 5 seconds, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
