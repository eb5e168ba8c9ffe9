/*
 * Checks what RalteNiaModule builds on its own ReaderPanel from messages the fixture's host
 * delivers. The tests cover marker layers and their tooltips, clicks that send a select message,
 * the timer circle driven by a period message, travel messages that prefetch, load and unload
 * pages while a trail is drawn, and queued popups. Most tests start from openWithMarkers, which
 * leaves markers 1 to 3 in place with 1 active and 3 locked. They read state back through layer
 * ids built from table strings plus a marker number. Layers animate on their own clock, so
 * positions and removals are awaited with waitFor rather than checked at once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.util.Vector;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import raltenia.RalteNiaModule;

// Markers, select, timer, travel and popups on the plug-in's own panel
class PanelTest extends PluginFixture {

    @Test
    void markersShowIconsLocksFocusTooltipsHighlightAndFadeOldOnes() {
        // Each of markers 1 to 3 gets a layer, but only the locked marker 3 gets the extra layer
        // with the suffix.
        ReaderPanel panel = openWithMarkers(conf(s(137032), "L", s(137039), "2"));
        for (int id = 1; id <= 3; id++)
            assertNotNull(panel.getLayer(s(133990) + id));
        assertNull(panel.getLayer(s(133984) + 2 + s(134043)));
        assertNotNull(panel.getLayer(s(133984) + 3 + s(134043)));
        // This layer is expected to settle on the active marker 1 at 220,300.
        waitFor(() -> panel.getLayer(s(133283)).getPosition().equals(new Point2D.Double(220, 300)));

        assertTrue(tooltip(1).contains(s(10418) + 1 + s(9) + s(137664)));
        assertTrue(tooltip(1).contains(s(137235)));
        assertTrue(tooltip(3).contains(s(137253)));
        // The expected number is formatted with the same NumberFormat the default locale uses, so
        // grouping separators match on any machine.
        assertTrue(tooltip(2).contains(s(134248) + java.text.NumberFormat.getIntegerInstance().format(1800) + s(134265)));
        assertTrue(tooltip(2).contains(s(137280)));
        // The conf value "L" must appear inside marker 2's tooltip, between two table strings.
        assertTrue(tooltip(2).contains(s(134412) + "L" + s(134427)));
        waitFor(() -> panel.getLayer(s(134501)).getPosition().equals(new Point2D.Double(280, 300)));

        // Delivering only markers 1 and 2 removes marker 3's layer while marker 2's layer stays.
        deliverMarkers(1, HostExample.marker(1, 220, 300, false), HostExample.marker(2, 280, 300, false));
        waitFor(() -> panel.getLayer(s(133984) + 3) == null);
        assertNotNull(panel.getLayer(s(133990) + 2));

        // With no active marker there is no distance to show
        deliverMarkers(-1, HostExample.marker(1, 220, 300, false), HostExample.marker(2, 280, 300, false));
        assertFalse(tooltip(1).contains(s(137235)));
        assertFalse(tooltip(2).contains(s(134248)));
    }

    /**
     * Dispatches one mouse click at panel coordinates on the event thread and waits until it has
     * been handled.
     */
    void click(ReaderPanel panel, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
                new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    @Test
    void clickOnUnlockedMarkerSelectsItLockedOneSendsNothingCancelCancels() throws Exception {
        ReaderPanel panel = openWithMarkers(conf());
        // A click on the locked marker 3 at 600,500 sends nothing, while a click two pixels off
        // marker 2's centre sends a select message with 2, and exactly one such message is sent in
        // all.
        click(panel, 600, 500);
        click(panel, 282, 301);
        assertEquals("send " + s(133144) + "{" + s(133151) + "=2}", host.requests.get(host.requests.size() - 1));
        assertEquals(1, host.requests.stream().filter(r -> ((String) r).startsWith("send " + s(133144))).count());

        // The cancel action is fed straight to the plug-in as an ActionListener and must reach the
        // host as a cancel request.
        plugin.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, s(133255)));
        assertTrue(host.requests.contains("cancel"));
    }

    @Test
    void timerCircleGrowsRefreshesReachedMarkersAndStopsWhenNoneIsLeft() {
        ReaderPanel panel = openWithMarkers(conf());
        // A period message with the fields 0 and 3000; while it runs, marker 2's tooltip gains
        // s(137280).
        MessageData period = host.messages().create(s(137462));
        period.put(s(137468), 0);
        period.put(s(137481), 3000);
        host.deliver(period);
        assertTrue(tooltip(2).contains(s(137280)));

        CircleLayer circle = (CircleLayer) panel.getLayer(s(137433));
        waitFor(() -> ((RectangularShape) circle.getShape()).getWidth() > 20);
        // Once the period is running, the overlay's shape covers the window corner at 790,590 but
        // not marker 1's position at 220,300.
        Layer overlay = panel.getLayer(s(137443));
        waitFor(() -> overlay.shape != null);
        assertFalse(overlay.contains(new Point2D.Double(220, 300)));
        assertTrue(overlay.contains(new Point2D.Double(790, 590)));

        // The text later leaves the tooltip and both timer layers are removed, so the timer stops
        // by itself.
        waitFor(() -> !tooltip(2).contains(s(137280)));
        waitFor(() -> panel.getLayer(s(137424)) == null);
        assertNull(panel.getLayer(s(137433)));

        // With no active marker the timer has no centre and stays hidden
        deliverMarkers(-1, HostExample.marker(2, 280, 300, false));
        host.deliver(period);
        assertNull(panel.getLayer(s(137424)));
    }

    /**
     * Builds a travel message with the fields 1 and 2 (the select message's key carries the 2),
     * 4000, two one-letter strings, a list of three page names whose second ends in a table
     * string, "t" and 2.
     */
    MessageData travel() {
        MessageData m = host.messages().create(s(135753));
        m.put(s(134699), 1);
        m.put(s(133151), 2);
        m.put(s(13931), 4000);
        m.put(s(134707), "i");
        m.put(s(134719), "s");
        m.put(s(134746), new Vector(java.util.List.of("a", "b" + s(135048), "c")));
        m.put(s(134521), "t");
        m.put(s(134535), 2);
        return m;
    }

    @Test
    void travelPrefetchesLoadsOnScheduleMovesWithTrailAndLocksBothMarkers() {
        ReaderPanel panel = openWithMarkers(conf(s(133649), s(4176)));
        host.deliver(travel());

        // The countdown page is a prefix, "b", a suffix, 1 and a closing table string; it must be
        // prefetched at once, while page "a" loads right away.
        String countdown = s(137108) + "b" + s(135060) + 1 + s(135069);
        assertTrue(host.requests.contains("prefetch " + countdown));
        assertTrue(host.requests.contains("load " + s(137108) + "a"));
        // Marker 1 gains the locked marker's extra layer and marker 2 stops being clickable, so
        // both ends of the travel are locked.
        assertNotNull(panel.getLayer(s(133984) + 1 + s(134043)));
        assertFalse(panel.getLayer(s(133990) + 2).clickable);
        assertTrue(tooltip(2).contains(s(137200)));

        // Order 1900 picks out the trail layers, and at least two must have x strictly between 225
        // and 275, between the two markers.
        waitFor(() -> panel.getGroupLayers(null, true).stream().filter(l -> l.order == 1900
                && l.getPosition().getX() > 225 && l.getPosition().getX() < 275).count() >= 2);
        // The countdown page is later loaded and then unloaded, and by then page "c" has been
        // requested too.
        waitFor(() -> host.requests.contains("load " + countdown));
        waitFor(() -> host.requests.contains("unload " + countdown));
        assertTrue(host.requests.contains("load " + s(137108) + "c"));
    }

    @Test
    void travelIsSkippedWhileHiddenAndRunsOnAPanelBuiltByAnEarlierPlugin() throws Exception {
        openWithMarkers(conf(s(133649), s(4176)));
        ReaderWindow first = window;
        SwingUtilities.invokeAndWait(() -> first.setVisible(false));
        host.deliver(travel());
        // With the window hidden, the travel message starts nothing, since no prefetch request
        // appears.
        assertFalse(host.requests.stream().anyMatch(r -> ((String) r).startsWith("prefetch")));

        // A second window takes the plug-in and is closed with it; a fresh plug-in finds the first one
        SwingUtilities.invokeAndWait(() -> first.setVisible(true));
        window(true);
        AppContext.properties.firePropertyChange(s(11519), null, window);
        waitFor(() -> panel() != null);
        // disposeAll removes the plug-in that took the second window; pointing the fixture back at
        // the first window lets a new plug-in attach where the earlier panel still sits.
        ReadingTimerPlugin.disposeAll();
        window = first;
        plugin = new RalteNiaModule();
        attach(conf(s(133649), s(4176)));
        Thread.sleep(300);
        deliverMarkers(1, HostExample.marker(1, 220, 300, false), HostExample.marker(2, 280, 300, false));
        host.deliver(travel());
        // The countdown load shows that the new plug-in runs travel on a panel it did not build.
        waitFor(() -> host.requests.contains("load " + s(137108) + "b" + s(135060) + 1 + s(135069)));
    }

    /**
     * Delivers a popup message whose only field is the given path.
     */
    void popup(String path) {
        MessageData m = host.messages().create(s(135741));
        m.put(s(3217), path);
        host.deliver(m);
    }

    /**
     * Returns the text of the popup box, or null when no box is on the panel.
     */
    String popupText() {
        TextBox box = (TextBox) panel().getLayer(s(133952));
        return box == null ? null : box.getTextStyle().text;
    }

    @Test
    void popupsAreQueuedBeforeThePanelAndWhileOneIsOpen() {
        // Both popups arrive before any window exists, and the first is shown, with a table-string
        // suffix, once the panel is installed.
        attach(conf());
        popup("p1");
        popup("p2");
        window(true);
        AppContext.properties.firePropertyChange(s(11519), null, window);
        waitFor(() -> panel() != null);
        assertEquals("p1" + s(133965), popupText());

        // Each of these commands replaces the popup with the next queued one, and after the last
        // none remains.
        assertTrue(host.command(s(132564), ""));
        assertEquals("p2" + s(133965), popupText());
        assertTrue(host.command(s(132564), ""));
        assertNull(popupText());
    }

    @Test
    void popupBoxSizeComesFromTheTag() {
        ReaderPanel panel = open(conf());
        // A path made of a table string, 300, another table string, 120 and "<" must set the popup
        // box to 300 by 120.
        popup(s(137086) + 300 + s(21770) + 120 + "<");
        assertEquals(300, panel.getLayer(s(133952)).width);
        assertEquals(120, panel.getLayer(s(133952)).height);
    }
}
