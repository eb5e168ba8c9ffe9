/*
 * Drives RalteNiaModule through PluginFixture's host and checks what it asks of that host. The
 * tests cover what attach returns and whether a repeated attach adds listeners, and how an
 * announced or reopened window gets the plug-in's ReaderPanel. They also cover how template
 * commands expand while the window is visible, how commands load and unload pages, and how the
 * overlay layer follows the host's ready flag. The last test checks what
 * ReadingTimerPlugin.disposeAll leaves behind. Background work is awaited with waitFor or a fixed
 * sleep, and the fixture disposes the plug-ins and the window after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import raltenia.RalteNiaModule;

// Attach, window, preload and templates, ready overlay, close
class HostTest extends PluginFixture {

    @Test
    void attachRegistersAndASecondAttachOnlyReappliesConfig() {
        // The first attach, run on the event thread by the fixture, must succeed, and the command
        // must then lead to a load request for its data "p1".
        assertTrue(attach(conf(s(133649), s(4176))));
        assertTrue(host.command(s(132573), "p1"));
        assertTrue(host.requests.contains("load p1"));

        // A second, separate RalteNiaModule attaching to the same host returns false, yet its
        // empty conf still takes effect: the same command no longer leads to a load request, and
        // the host still holds exactly one listener.
        assertFalse(new RalteNiaModule().attach(s(2), host, new DocumentModel(), null, conf()));
        assertTrue(host.command(s(132573), "p2"));
        assertFalse(host.requests.contains("load p2"));
        assertEquals(1, host.listeners.size());
    }

    @Test
    void announcedWindowGetsPanelStartRequestAndSpinner() {
        attach(conf());
        window(true);
        // Firing this property on the shared AppContext properties announces the window, and the
        // plug-in is expected to put its ReaderPanel in the card, send one message with an empty
        // map and show a Sprite whose image name has the given prefix.
        AppContext.properties.firePropertyChange(s(11519), null, window);
        waitFor(() -> panel() != null);
        assertTrue(host.requests.contains("send " + s(133609) + "{}"));
        waitFor(() -> panel().getGroupLayers(null, true).stream().anyMatch(l ->
                l instanceof Sprite && ((Sprite) l).image != null && ((Sprite) l).image.name.startsWith(s(137572))));
    }

    @Test
    void reopenCommandAttachesAndWindowNotLaidOutIsRetried() throws Exception {
        attach(conf());
        // The window is built but is never sized or shown, so for 700 ms the reopen command alone
        // must neither install a panel nor send anything.
        window(false);
        assertTrue(host.command(s(132553), ""));
        Thread.sleep(700);
        assertNull(panel());
        assertTrue(host.requests.isEmpty());

        // Showing the window with no new command is enough for the panel to appear, and the single
        // request proves that the earlier tries sent nothing.
        SwingUtilities.invokeAndWait(() -> {
            window.setSize(800, 600);
            window.setVisible(true);
        });
        waitFor(() -> panel() != null);
        assertEquals(1, host.requests.size());
    }

    @Test
    void templateRunsWithTargetIdOnlyWhileWindowIsVisible() throws Exception {
        // The conf maps a key made from a table string and "go" to a value containing "run+"; data
        // carrying an id prefix, "7" and a separator turns into an execute request for that id,
        // and bare "go" uses another table string instead.
        open(conf(s(137027) + "go", "run+" + s(133682)));
        assertTrue(host.command(s(132536), s(27793) + "7" + s(1947) + "go"));
        assertTrue(host.requests.contains("execute run " + s(27793) + "7"));
        assertTrue(host.command(s(132536), "go"));
        assertTrue(host.requests.contains("execute run " + s(133618)));

        // Once the window is hidden the command returns false, and comparing against the count
        // taken before catches any request at all.
        SwingUtilities.invokeAndWait(() -> window.setVisible(false));
        int before = host.requests.size();
        assertFalse(host.command(s(132536), "go"));
        assertEquals(before, host.requests.size());
    }

    @Test
    void preloadOnOffAndToggleLoadAndUnloadPages() {
        attach(conf());
        // Switching the option on returns false from command, yet it requests a load of a fixed
        // page; switching it off requests an unload with a null page.
        assertFalse(host.command(s(132536), s(133633)));
        assertTrue(host.requests.contains("load " + s(133655)));
        host.requests.clear();
        assertFalse(host.command(s(132536), s(133641)));
        assertTrue(host.requests.contains("unload null"));
        // With the option off, the page command no longer loads, and sending the option s(133649)
        // turns loading back on.
        assertTrue(host.command(s(132573), "p"));
        assertFalse(host.requests.contains("load p"));
        host.command(s(132536), s(133649));
        assertTrue(host.command(s(132573), "p"));
        assertTrue(host.requests.contains("load p"));
        assertTrue(host.command(s(132582), ""));
    }

    @Test
    void overlayShownUntilReadyFadedOnReadyAndStretchedOnNotReady() {
        // The overlay layer is visible while the host is not ready, and it spans the window's
        // 800-pixel width.
        ReaderPanel panel = open(conf());
        Layer overlay = panel.getLayer(s(-9533));
        waitFor(() -> overlay.visibility() > 0);
        assertEquals(800, overlay.width);

        // The overlay fades to 0 on setReady(true); firing the property with FALSE directly, or
        // calling setReady(false), brings it back, so both paths must reach the plug-in.
        host.setReady(true);
        waitFor(() -> overlay.visibility() == 0);
        AppContext.properties.firePropertyChange(s(3153), null, Boolean.FALSE);
        waitFor(() -> overlay.visibility() > 0);
        host.setReady(true);
        waitFor(() -> overlay.visibility() == 0);
        host.setReady(false);
        waitFor(() -> overlay.visibility() > 0);
    }

    @Test
    void closeDetachesEverythingAndALaterAttachStartsAfresh() throws Exception {
        open(conf());
        // After disposeAll the reopen command is no longer handled, the host keeps no listeners,
        // and findAll returns no window with that name for the host.
        ReadingTimerPlugin.disposeAll();
        assertFalse(host.command(s(132553), ""));
        assertTrue(host.listeners.isEmpty());
        assertTrue(ReaderWindow.findAll(s(137076), host).isEmpty());

        // A window announced after disposal gets no panel within 300 ms, so no listener on the
        // AppContext properties may still react.
        window(true);
        AppContext.properties.firePropertyChange(s(11519), null, window);
        Thread.sleep(300);
        assertNull(panel());

        // A fresh RalteNiaModule must attach and install its panel again, so disposal must not
        // block a later attach.
        plugin = new RalteNiaModule();
        assertTrue(attach(conf()));
        waitFor(() -> panel() != null);
    }
}
