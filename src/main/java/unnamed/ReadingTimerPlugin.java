/*
 * Draws a reading timer: page markers with tooltips, a dashed circle that grows around the active
 * marker while a timed period runs, a dim overlay with that circle cut out, and sprite animations
 * when a page move starts. handleMessage replaces the marker map, starts a period or starts a
 * move, and each path ends in refreshTimer or refreshMarkers, which edit panel layers under one
 * lock. The two drive each other: the circle's frame listener refreshes markers once the radius
 * reaches the nearest unlocked marker still out of reach, and refreshMarkers stops the timer when
 * none can be reached. attach must run before messages or commands arrive, and close undoes its
 * registrations.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Each host has at most one registered instance, found through the static instances map; the host
 * calls that instance back as message handler, command handler and property listener, and its
 * panel calls it as action handler.
 */
public class ReadingTimerPlugin implements Lifecycle, FeatureSet, PropertyChangeListener, EventHandler, Closeable, ActionListener {

    /**
     * Held while layers are added, reset or removed, so the locked sections of refreshTimer,
     * refreshMarkers and attachPanel do not interleave their edits on the same panel.
     */
    private final Object lock = new Object();

    public PluginHost host;
    public Hashtable config;
    private String pluginId;

    /**
     * Maps each host to the instance registered for it; attach fills it, close removes the entry,
     * and every access locks the map itself.
     */
    private static Map instances = new HashMap();

    /**
     * While false, attachPanel stretches the waiting overlay over a new panel; the first ready
     * property change sets it and fades that overlay out.
     */
    protected volatile boolean ready;
    public Channel channel;
    public Channel statusChannel;

    /**
     * Registered with the host in attach and unregistered in close; onCommand compares incoming
     * command names with these entries, ignoring case.
     */
    private static final String[] COMMAND_NAMES = {
      StringTable.get(132536),
      StringTable.get(132546),
      StringTable.get(132553),
      StringTable.get(132564),
      StringTable.get(132573),
      StringTable.get(132582)
    };

    // Panel currently used to render UI
    private volatile ReaderPanel readerPanel;

    // Window which currently hosts the UI
    private volatile ReaderWindow readerWindow;

    // Id of the active marker
    private volatile int activeId = -1;
    /**
     * Marker id to marker, in message order because handleMessage builds a LinkedHashMap. The
     * reference is only ever swapped whole, so readers see either the old map or the new one,
     * though the lock flags of markers inside it do change.
     */
    private volatile Map<Integer, PageMarker> pageMarkers;
    /**
     * True from the start of a page move until the cleanup task at the move's end; while set, the
     * timer stays hidden and the active marker's tooltip shows the completion line.
     */
    private volatile boolean complete;
    /**
     * When false, loadPage does nothing, so pages are only unloaded; set by configuration and by
     * options of the first command.
     */
    private volatile boolean preload;
    /**
     * Page in use now and page queued next; loadPages and unloadPages act on these two when
     * preload is toggled or the panel is shown or hidden.
     */
    private volatile String currentPath;
    private volatile String nextPath;

    /**
     * System.nanoTime at the start of the current period; zero means no period has started, which
     * makes progressAt and remainingMillis return -1.
     */
    private long startNanos;
    /**
     * Progress already made when the period starts, on the 0 to 22000 scale used by progressAt.
     */
    private int startPosition;
    /**
     * Period length in nanoseconds, converted from the milliseconds in the message.
     */
    private long duration;
    /**
     * Pixel distance of the closest unlocked marker still outside the circle, or Integer.MAX_VALUE
     * when there is none. Before the first refreshMarkers it holds zero, so any frame with a
     * non-negative radius schedules a marker refresh.
     */
    int nearestDistance;
    
    // True while the timer is running
    private boolean running;

    /**
     * Option name to decoded command text, filled by applyConfig from keys sharing one prefix,
     * with the prefix cut off; onCommand looks these up by the lower-cased option.
     */
    private HashMap commandTemplates = new HashMap();

    // Label shown at the highlighted marker
    private String highlightLabel;
    // Id of the marker to highlight
    private int highlightId;

    // Popup contents waiting to be shown
    private List pendingPaths = new ArrayList();

    /**
     * Registers this instance for the host unless one is already registered; in that case the
     * existing instance takes the new configuration and false is returned, leaving this one
     * unused. Otherwise it sets up channels, configuration, commands and property listeners, picks
     * up windows already open, and returns true.
     */
    public boolean attach(String id, PluginHost host, DocumentModel doc, MessageData launchMessage, Hashtable conf) {
        Bootstrap.ensureInitialized();
        ReadingTimerPlugin p;
        // Lookup and insert happen under one lock, so two concurrent attaches for the same host
        // cannot both register.
        synchronized (instances) {
            p = (ReadingTimerPlugin) instances.get(host);
            if (p == null)
                instances.put(host, this);
        }
        if (p != null) {
            p.applyConfig(conf);
            return false;
        }

        // Assign live attributes
        host.addListener(this);
        pluginId = id;
        this.host = host;

        // Create plugin-wide resources
        channel = new Channel(host, id);

        statusChannel = new Channel(host, StringTable.get(86166));

        // Apply configuration
        applyConfig(conf);

        // Register commands
        for (String cmd : COMMAND_NAMES) {
            host.registerCommand(cmd, this);
        }

        Analytics.record();

        // A failure to register the class is printed and does not stop the attach.
        try {
            host.registerClass(getClass());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cache startup state

        ready = host.isReady();

        // Follow relevant application properties
        AppContext.properties.addPropertyChangeListener(StringTable.get(3153), this);
        AppContext.properties.addPropertyChangeListener(StringTable.get(10489), this);
        AppContext.properties.addPropertyChangeListener(StringTable.get(3111), this);
        AppContext.properties.addPropertyChangeListener(StringTable.get(14341), this);
        AppContext.properties.addPropertyChangeListener(StringTable.get(20948), this);
        AppContext.properties.addPropertyChangeListener(StringTable.get(11519), this);

        // Windows that exist before the plugin attaches get a panel here; later windows arrive
        // through propertyChange.
        reopenWindows();

        // With running still false this can only hide a timer layer, and it does nothing when no
        // panel is showing.
        refreshTimer();

        return true;
    }

    /**
     * Replaces every setting derived from configuration; the templates map is cleared first so
     * keys missing from the new configuration stop working.
     */
    private final void applyConfig(Hashtable conf) {
        config = conf;
        // preload is true only when the option's value equals one fixed string; a missing key
        // compares against null and gives false.
        preload = StringTable.get(4176).equals(conf.get(StringTable.get(133649)));
        commandTemplates.clear();
        for (String key : (Set<String>) conf.keySet()) {
            if (key.startsWith(StringTable.get(137027))) {
                commandTemplates.put(key.substring(StringTable.get(137027).length()), TextMetrics.decode((String) conf.get(key)));
            }
        }
        highlightLabel = (String) conf.get(StringTable.get(137032));
        String highlightPage = (String) conf.get(StringTable.get(137039));
        // The highlight id changes only when both label and page are present; with a label alone
        // the previous id is kept, and a non-numeric page makes parseInt throw.
        if (highlightLabel != null && highlightPage != null) {
            highlightId = Integer.parseInt(highlightPage);
        }
    }

    /**
     * Dispatches on the message kind; kinds that match none of the four branches are only logged.
     */
    public void handleMessage(MessageData m) {
        if (m.is(StringTable.get(135669))) {
            // A fresh map is built and swapped in whole; a repeated id keeps the last marker sent
            // with it, at the first one's place in iteration order.
            Map<Integer, PageMarker> markers = new LinkedHashMap();
            Logger.debug(StringTable.get(137452) + m.getName());
            for (MessageData marker : (Vector<MessageData>) m.getList(StringTable.get(135691))) {
                PageMarker pm = new PageMarker(marker);
                markers.put(pm.id, pm);
            }
            pageMarkers = markers;
            activeId = m.getByte(StringTable.get(135699));

            refreshMarkers();
        } else if (m.is(StringTable.get(135741))) {
            String path = m.getString(StringTable.get(3217));
            Logger.debug(StringTable.get(137452) + m.getName() + StringTable.get(2463) + path);
            showPopup(path);
        } else if (m.is(StringTable.get(135753))) {
            Logger.debug(StringTable.get(137452) + m.getName());
            startPage(m);
        } else if (m.is(StringTable.get(137462))) {
            // New timer period
            Logger.debug(StringTable.get(137452) + m.getName());
            // A new period restarts the clock: progress runs from startPosition to 22000 over the
            // given time. running is set before refreshTimer, which otherwise would only hide the
            // timer.
            startNanos = System.nanoTime();
            startPosition = m.getShort(StringTable.get(137468));
            // Milliseconds to nanoseconds; 9000 ms becomes 9,000,000,000 ns.
            duration = m.getLong(StringTable.get(137481)) * 1000000L;
            running = true;
            refreshTimer();
            refreshMarkers();
        } else {
            AppContext.log(StringTable.get(137496) + m.getName());
        }
    }

    /**
     * Shows, hides or rebuilds the timer group for the current time, and does nothing without a
     * visible panel. Repaint is disabled for the rebuild and re-enabled in finally, so an early
     * return or exception still turns it back on and flushes.
     */
    private final void refreshTimer() {
        ReaderPanel panel = readerPanel();
        if (panel == null)
            return;

        int w = panel.getWidth(), h = panel.getHeight();

        synchronized (lock) {
            panel.setUpdateTimeout(1000);
            panel.setRepaintEnabled(false);

            try {

                // radiusAt gives -1 before any period, 733 at or past full progress, otherwise
                // progress / 30 in pixels.
                double radius = radiusAt(System.nanoTime());

                String timerId = StringTable.get(137424);
                Layer timer = panel.getLayer(timerId);

                PageMarker originMarker = activeMarker();

                // The timer is hidden when stopped, after a page change, before any period starts
                // (radius -1), at full radius and when no marker is active to centre it on.
                if (!running || (complete || radius < 0 || radius >= 733) || originMarker == null) {
                  // The timer is not running - hide it
                  if (timer != null) {
                    // Hide the timer
                    timer.clearAnimation();
                    timer.setKeyframe(new Keyframe(2000, 0, 0, 0, true));
                  }
                  return;
                }

                // A new group starts from a zero keyframe; an existing one has its animation reset
                // so the keyframes below replace those of the previous period.
                if (timer == null) {
                    timer = panel.createGroup(timerId);
                    timer.addKeyframe(new Keyframe(0, 0, 0, 0));
                } else {
                    timer.resetAnimation();
                }

                int ms = remainingMillis();

                // The three segments are 1000 ms, the remaining time less 3000 ms, and 2000 ms, so
                // together they last exactly the remaining time. With 20 s left the middle one is
                // 17000 ms.
                timer.addKeyframe(new Keyframe(1000, 0, 0, 255));
                timer.addKeyframe(new Keyframe(ms - 3000, 0, 0, 255));
                timer.addKeyframe(new Keyframe(2000, 0, 0, 0, true));

                String radiusId = StringTable.get(137433);

                // Circle showing the current radius around the active marker
                CircleLayer radiusLayer = (CircleLayer) panel.getLayer(radiusId);
                // Centred on the layer's own origin; the layer is placed at the marker by its
                // keyframes. A radius of 100 gives the frame (-100, -100, 200, 200).
                Ellipse2D.Double f = new Ellipse2D.Double(-radius, -radius, radius * 2, radius * 2);

                if (radiusLayer == null) {
                    // The dashed white outline is created once per timer group; later rebuilds
                    // only reset its animation.
                    radiusLayer = new CircleLayer(500, radiusId, Color.WHITE, f, true);
                    radiusLayer.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2f, new float[]{6f, 5f}, 0f));
                    radiusLayer.setParent(timerId);
                    radiusLayer.setOutlineOnly(true);
                    radiusLayer.setStatic(false);
                    panel.addLayer(radiusLayer);
                    radiusLayer.addKeyframe(new Keyframe(originMarker.x, originMarker.y));
                } else {
                    radiusLayer.resetAnimation();
                }

                // The overlay is created once and kept; each circle frame below replaces its
                // shape.
                Layer overlay = panel.getLayer(StringTable.get(137443));
                if (overlay == null) {
                    overlay = new OverlayLayer(499, StringTable.get(137443), new Color(255, 255, 255, 60), w, h);
                    overlay.setParent(timerId);
                    panel.addLayer(overlay);
                }

                final Layer overlayFinal = overlay;

                // A single keyframe lasting the remaining time, whose listener recomputes the
                // circle from the timeline clock on each frame instead of interpolating between
                // keyframes.
                radiusLayer.addKeyframe(new Keyframe(ms, originMarker.x, originMarker.y).withListener(new KeyframeListener() {
                    @Override
                    public void onFrame(Keyframe a, Layer l, Timeline tl, int keyframe, int loopCount, float ofs, float easing, float progress, int skippedMs, Shape shape) {
                        long now = tl.getTime();
                        // radiusAt compares this time with startNanos, which was taken from
                        // System.nanoTime.
                        double r = radiusAt(now);
                        CircleLayer circle = (CircleLayer) l;
                        Ellipse2D.Double f = (Ellipse2D.Double) circle.getShape();
                        f.setFrame(-r, -r, 2 * r, 2 * r);
                        circle.setShape(f);
                        circle.setSize(0, 0);

                        // Update dash offset based on radius
                        float dash = 6f;
                        // The dash phase is r * 3 modulo 12, so the dashes slide as the circle
                        // grows; at r = 10 the phase is 30 % 12 = 6.
                        BasicStroke newStroke = new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 20f, new float[]{dash, dash}, (float) (r * 3 % (dash * 2)));
                        circle.setStroke(newStroke);

                        ReaderPanel panel = l.getPanel();

                        if (panel != null) {
                            int w = panel.getWidth(), h = panel.getHeight();
                            // The overlay shape is the whole panel minus the circle moved to the
                            // marker, then shifted by half the panel size because the overlay is
                            // positioned at the panel centre. On an 800 by 600 panel the shape
                            // moves by (-400, -300) and the keyframe places it at (400, 300).
                            Area overlayArea = new Area(new Rectangle(0, 0, w, h));
                            Area radiusArea = new Area(f);
                            radiusArea.transform(AffineTransform.getTranslateInstance(originMarker.x, originMarker.y));
                            overlayArea.subtract(radiusArea);
                            overlayArea.transform(AffineTransform.getTranslateInstance(-w / 2, -h / 2));
                            overlayFinal.setKeyframe(new Keyframe(0, w / 2, h / 2, overlayArea));
                        }

                        // Once the circle reaches the nearest out-of-reach marker, markers are
                        // refreshed later through UiUtils.invokeLater, so that marker loses its
                        // out-of-reach line and nearestDistance moves on to the next one.
                        if (r >= nearestDistance) {
                          UiUtils.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                              refreshMarkers();
                            }
                          });
                        }
                    }
                }));
            } finally {

                panel.setRepaintEnabled(true);
                panel.flush();
            }

        }
    }

    /**
     * Linear progress on a 0 to 22000 scale, from startPosition at startNanos to 22000 after
     * duration. With startPosition 4000 and a 9 s period, 3 s in gives 4000 + 18000 * 3 / 9 =
     * 10000. A start at or past 22000, a zero duration or a finished period all give 22000.
     */
    private final double progressAt(long now) {
        if (startNanos == 0) {
            return -1;
        }

        // Determine which progress should have been achieved at current time
        if (startPosition < 22000 && duration != 0 && startNanos + duration > now) {
            long nanosFromStart = now - startNanos;
            int msRemaining = 22000 - startPosition;
            return Math.min(startPosition + (double) (msRemaining * nanosFromStart) / duration, 22000);
        } else {
            return 22000;
        }
    }

    /**
     * Converts progress to pixels at 30 units per pixel; full progress maps to 733, the
     * rounded-down 22000 / 30, which callers treat as the full circle. Progress 10000 gives about
     * 333.3.
     */
    private final double radiusAt(long now) {
        double progress = progressAt(now);
        if (progress < 0)
            return -1;
        else if (progress >= 22000)
            return 733;
        else
            return progress / 30d;
    }

    /**
     * Milliseconds left in the period, floored at 0, or -1 if none has started; 2.5 s into a 9 s
     * period this is 6500.
     */
    private final int remainingMillis() {
        if (startNanos == 0) {
            return -1;
        }
        long now = System.nanoTime();
        return (int) Math.max(0, (startNanos + duration - now) / 1000000L);
    }

    /**
     * Starts a page move from the origin marker to the destination: schedules the info, countdown
     * and finished pages, stops the timer, locks both markers and builds the sprite animation. The
     * images list must hold at least three entries, and both ids must be in the marker map.
     */
    private final void startPage(MessageData m) {
        byte originId = m.getByte(StringTable.get(134699));
        byte destinationId = m.getByte(StringTable.get(133151));
        short dur = m.getShort(StringTable.get(13931));
        m.getByte(StringTable.get(137399));

        // Resources that should be displayed during animation
        String infoImage = m.getString(StringTable.get(134707));
        String imageShort = m.getString(StringTable.get(134719));
        String imageLong = m.getString(StringTable.get(134732));
        Vector images = m.getList(StringTable.get(134746));

        String sliderIcon = m.getString(StringTable.get(134521));
        byte sliderDist = m.getByte(StringTable.get(134535));

        // Like the other refreshes, a page start is skipped while there is no panel to show it.
        final ReaderPanel panel = readerPanel();
        if (panel == null)
            return;

        // The focus sprite goes to the origin first; activeId is switched to the destination
        // further down.
        setActiveMarker(originId);

        PageMarker origin = pageMarkers.get((int) originId);
        PageMarker dest = pageMarkers.get((int) destinationId);

        int infoMillis = 1650;
        int finishedMillis = 1500;

        // timing is the countdown between the info and finished phases. For example, dur = 8000
        // gives timing 4850 and shows 5 seconds. When dur is at most 3150, no countdown page is
        // scheduled.
        int timing = dur - infoMillis - finishedMillis;
        // Whole seconds plus one, so a 999 ms countdown shows 1 and a 1000 ms countdown shows 2.
        int secondsRemaining = timing > 0 ? timing / 1000 + 1 : -1;

        // All three paths share one prefix. The countdown path is the second image with a
        // placeholder replaced by the seconds count; it is built even when no countdown is
        // scheduled, and then holds -1.
        final String infoPath = StringTable.get(137108) + images.get(0),
                countdownPath = StringTable.get(137108) + ((String)images.get(1))
            .replaceAll(StringTable.get(135048),
                StringTable.get(135060) + secondsRemaining + StringTable.get(135069)),
                finishedPath = StringTable.get(137108) + images.get(2);

        // All three pages are prefetched up front, before any of the scheduled switches below run.
        host.prefetch(infoPath);
        host.prefetch(countdownPath);
        host.prefetch(finishedPath);

        currentPath = infoPath;
        nextPath = null;
        loadPage(infoPath);

        // Schedule loading of next page
        if (timing > 0)
            AppContext.schedule(host, infoMillis, new Runnable() {
                @Override
                public void run() {
                    // Page switches are skipped once the panel is gone or hidden; the final
                    // cleanup task runs regardless.
                    if (readerPanel == null || !readerPanel.isShowing())
                        return;

                    currentPath = null;
                    nextPath = countdownPath;
                    loadPage(countdownPath);
                    unloadPage(infoPath);
                }
            });
        // At dur - 1500 the finished page replaces both earlier ones; for dur = 8000 that is at
        // 6500 ms.
        AppContext.schedule(host, dur - finishedMillis, new Runnable() {
            @Override
            public void run() {
                if (readerPanel == null || !readerPanel.isShowing())
                    return;

                currentPath = finishedPath;
                nextPath = null;
                loadPage(finishedPath);
                unloadPage(countdownPath);
                unloadPage(infoPath);
            }
        });
        // At dur the move ends: complete is cleared and the markers redrawn, so the active
        // marker's tooltip loses the completion line.
        AppContext.schedule(host, dur, new Runnable() {
            @Override
            public void run() {
                unloadPage(finishedPath);
                currentPath = null;
                nextPath = null;
                complete = false;
                refreshMarkers();
            }
        });

        String rootGroupId = StringTable.get(137410);
        String pageTip1GroupId = StringTable.get(134771);
        String pageTip2GroupId = StringTable.get(134786);
        String pageTip3GroupId = StringTable.get(134800);

        // Recreate the root group everything else is attached to
        panel.removeGroup(rootGroupId);

        // Every layer of this move hangs below this root group, and removing it first drops the
        // layers of a previous move.
        Layer rootGroup = panel.createGroup(rootGroupId);
        rootGroup.addKeyframe(new Keyframe(0, 0));
        rootGroup.addKeyframe(new Keyframe(dur+100, 0, 0, 255, true));

        // The groups nest root, tip1, tip2, tip3; the keyframes below give tip1 the position, tip2
        // the scale and alpha, and tip3 the tilt.
        Layer tip1Group = panel.createChildGroup(pageTip1GroupId, rootGroupId);
        Layer tip2Group = panel.createChildGroup(pageTip2GroupId, pageTip1GroupId);
        Layer tip3Group = panel.createChildGroup(pageTip3GroupId, pageTip2GroupId);

        // Stop the timer
        running = false;
        // With running false, this hides the timer group.
        refreshTimer();

        // From here the destination is the active marker, and both ends are locked, so
        // refreshMarkers makes them unclickable and leaves them out of the nearest-marker search.
        activeId = destinationId;
        origin.locked = true;
        dest.locked = true;

        // complete is set before refreshMarkers so the destination's tooltip shows the completion
        // line.
        complete = true;
        refreshMarkers();

        // Load start image
        ImageResource image = loadImage(StringTable.get(137108) + infoImage);

        Sprite start = new Sprite(2000, StringTable.get(137418), image, image, image, null);
        start.setParent(pageTip3GroupId);
        panel.addLayer(start);
        start.addKeyframe(new Keyframe(0, 0));

        // Small sprite that moves from the origin to the destination
        String tipSmallId = StringTable.get(134935);
        // The small tip gets its own child group of the root, so its motion runs apart from the
        // three nested tip groups.
        Layer tipSmallGroup = panel.createChildGroup(tipSmallId, rootGroupId);
        ImageResource tipSmallRes = loadImage(StringTable.get(137108) + imageShort);
        Sprite tipSmall = new Sprite(900, StringTable.get(134950), tipSmallRes, tipSmallRes, tipSmallRes, null);
        tipSmall.setParent(tipSmallId);
        panel.addLayer(tipSmall);

        // Optional large image
        if (imageLong != null) {
            ImageResource tipSplashRes = loadImage(StringTable.get(137108) + imageLong);
            Sprite tipSplash = new Sprite(1999, StringTable.get(135043), tipSplashRes, tipSplashRes, tipSplashRes, null);
            tipSplash.setParent(pageTip2GroupId);
            panel.addLayer(tipSplash);
            tipSplash.addKeyframe(new Keyframe(0, 0));
            tipSplash.addKeyframe(new Keyframe(dur, 0, 0, 1.0f, dur/150f/4f, 255, false).withDelay(new Delay(150L)));
        }

        // Animation

        int dimAfterMovement = Math.max(1500, dur/6);
        // Both phases last at least 1500 ms and grow to a sixth of dur for long moves; dur = 12000
        // gives 2000 each.
        int fadeEnd = Math.max(1500, dur/6);
        float scaleOut = .3f;
        float rotOut = 0.08f;
        int dimAlpha = 150;
        int undimAlpha = 200;

        // Direction from origin to destination as a fraction of a turn; the tilts lie rotOut on
        // either side and swap with horizontal direction. Moving right gives start = angle - 0.08
        // and end = angle + 0.08; a purely vertical move has no swing.
        float initialAngle = turnAngle(origin.point(),dest.point());

        float startTilt = initialAngle + rotOut * Math.signum(origin.x - dest.x);
        float endTilt = initialAngle - rotOut * Math.signum(origin.x - dest.x);

        tipSmallGroup.addKeyframe(new Keyframe(0, origin.x, origin.y, 1.0f, startTilt, -1, false));
        tipSmallGroup.addKeyframe(new Motion(dur, dest.x, dest.y, 0.0f, 0.0f, 1.0f, endTilt, -1, true, null)
            .withDamping(0.05f)
            .withSpeed(5f)
            .withEasing(new LinearEase()));

        // The small tip starts at 0.3 scale, bounces to full size, holds, then shrinks back; the
        // three time values add up to dur - 100. For dur = 8000 they are 1500, 5000 and 1400.
        tipSmall.addKeyframe(new Keyframe(0, 0, 0, scaleOut, 0.0f, dimAlpha, false));
        tipSmall.addKeyframe(new Keyframe(dimAfterMovement, 0, 0, 1.0f, 0.0f, -1, false).withEasing(new Bounce()));

        tipSmall.addKeyframe(new Keyframe(dur - dimAfterMovement - fadeEnd, 0, 0, 1.0f, 0.0f, -1, false));
        tipSmall.addKeyframe(new Keyframe(fadeEnd - 100, 0, 0, scaleOut, 0.0f, undimAlpha, true));

        // tip1 carries the nested tip groups from origin to destination over dur with linear
        // easing.
        tip1Group.addKeyframe(new Keyframe(0, origin.x, origin.y, 1.0f, 0.0f, -1, false));
        tip1Group.addKeyframe(new Motion(dur, dest.x, dest.y, 0.0f, 0.0f, 1.0f, 0.0f, -1, false, null)
            .withEasing(new LinearEase()));

        // tip2 repeats the small tip's scale and alpha schedule for the nested groups.
        tip2Group.addKeyframe(new Keyframe(0, 0, 0, scaleOut, 0.0f, dimAlpha, false));
        tip2Group.addKeyframe(new Keyframe(dimAfterMovement, 0, 0, 1.0f, 0.0f, -1, false).withEasing(new Bounce()));
        tip2Group.addKeyframe(new Keyframe(dur - dimAfterMovement - fadeEnd, 0, 0, 1.0f, 0.0f, -1, false));
        tip2Group.addKeyframe(new Keyframe(fadeEnd - 100, 0, 0, scaleOut, 0.0f, undimAlpha, true));

        // tip3 turns from startTilt to endTilt over dur; its listener drops shadow sprites along
        // the path.
        tip3Group.addKeyframe(new Keyframe(0, 0, 0, 1.0f, startTilt, -1, false));
        tip3Group.addKeyframe(new Keyframe(dur, 0, 0, 1.0f, endTilt, -1, false).withEasing(new LinearEase()).withListener(new KeyframeListener() {

            // Position where the last shadow sprite was dropped, or the first position seen.
            Point2D lastPoint;

            @Override
            public void onFrame(Keyframe kf, Layer layer, Timeline tl, int keyframe, int repeatCycle, float ofs, float easing, float progress, int millis, Shape shape) {
                Point2D localPoint = layer.getPosition();
                if (localPoint != null) {
                    if (lastPoint == null) {
                        lastPoint = localPoint;
                    } else {
                        int finalX = (int) Math.round(localPoint.getX());
                        int finalY = (int) Math.round(localPoint.getY());

                        float actualProgress = kf.getProgress();
                        // Only the middle 80% of the move drops shadows.
                        if (actualProgress < 0.1 || actualProgress > 0.9)
                            return;

                        // sin(progress * pi) peaks at 1 halfway and is about 0.31 at progress 0.1.
                        float moveRand = (float) Math.sin(actualProgress * Math.PI);

                        // Emit shadow particles
                        if (lastPoint.distance(finalX, finalY) > sliderDist) {
                            // A sprite is dropped only after the tip has moved more than
                            // sliderDist pixels from the last one, which sets the spacing of the
                            // trail.
                            lastPoint = new Point(finalX, finalY);

                            Sprite shadowSprite = new Sprite(1900, host.getImage(StringTable.get(137108) + sliderIcon));
                            panel.addLayer(shadowSprite);
                            // The delay is shortest mid-move: at progress 0.5 it is 100 + 1500 *
                            // 0.2 = 400 ms, at 0.1 about 1229 ms.
                            int renderTime = 100 + (int) (1500 * (1 - moveRand * 0.8));
                            shadowSprite.addKeyframe(new Keyframe(0, finalX, finalY, 0));
                            shadowSprite.addKeyframe(new Keyframe(renderTime, finalX, finalY, 0));
                            shadowSprite.addKeyframe(new Keyframe(0, finalX, finalY, 255));
                            shadowSprite.addKeyframe(new Keyframe(5000, finalX, finalY, 255, true));
                        }

                    }
                }
            }
        }));
    }

    /**
     * Loads only while preload is on, whereas unloadPage always reaches the host, so pages loaded
     * earlier are still released after preload is turned off.
     */
    private final void loadPage(String path) {
        if (preload)
            host.load(path);
    }

    private final void unloadPage(String path) {
        host.unload(path);
    }

    /**
     * Rebuilds each marker's icon, lock sprite and tooltip, moves the highlight sprite, fades out
     * layers of markers no longer in the map, recomputes nearestDistance, and stops the timer when
     * no unlocked marker can still be reached. Returns without effect until both a panel and a
     * marker map exist.
     */
    final void refreshMarkers() {

        ReaderPanel panel = readerPanel();

        if (panel == null || pageMarkers == null)
            return;

        int pw = panel.getWidth(), ph = panel.getHeight();

        // Rounded current radius in pixels; it is -1 before any period, so then every marker, even
        // one at distance 0, counts as out of reach.
        int radius = (int) Math.round(radiusAt(System.nanoTime()));

        // With no active marker there is no origin, so no distance is measured or shown.
        PageMarker active = activeMarker();
        Point refPoint = active == null ? null : active.point();

        int nearest = Integer.MAX_VALUE;
        synchronized (lock) {
            String markerGroupId = StringTable.get(133478);
            panel.setUpdateTimeout(1000);
            panel.setRepaintEnabled(false);
            // Collects the ids of markers still present; marker group layers missing from it are
            // faded out after the loop.
            Set notClearLayers = new HashSet();
            for (PageMarker marker : pageMarkers.values()) {

                String markerId = StringTable.get(133984) + marker.id;
                notClearLayers.add(markerId);

                Layer markerLayer = panel.getLayer(markerId);

                // Distance from the origin in pixels
                double distance = refPoint == null ? 0 : refPoint.distance(marker.x, marker.y);
                // Tooltip distance is pixels times 30, the same scale as progress; 25 px shows
                // 750.
                int distanceMeters = (int) Math.round(distance * 30f);
                int distancePixels = (int) Math.round(distance);

                // A marker counts as out of reach while it lies beyond the current radius. nearest
                // keeps the closest out-of-reach marker that is not already locked. If there is
                // none, or no active marker, it stays at Integer.MAX_VALUE, which later stops the
                // timer.
                boolean outOfReach = refPoint != null && distancePixels > radius;
                if (outOfReach && distancePixels < nearest && !marker.locked)
                    nearest = distancePixels;

                String iconId = StringTable.get(133990) + marker.id;
                Sprite iconSprite = null;
                // The first refresh that sees a marker creates its child group at the marker
                // position and an icon chosen by visited state; later refreshes reuse them.
                if (markerLayer == null) {
                    // Create new item
                    markerLayer = panel.createChildGroup(markerId, markerGroupId);
                    markerLayer.addKeyframe(new Keyframe(marker.x, marker.y));

                    ImageResource status = loadImage(StringTable.get(137108) + (marker.visited ? StringTable.get(137124) : StringTable.get(137140)));
                    ImageResource statusSelected = loadImage(StringTable.get(137108) + (marker.visited ? StringTable.get(137153) : StringTable.get(137178)));
                    iconSprite = new Sprite(100, iconId, status, statusSelected, statusSelected, null);
                    iconSprite.setParent(markerId);
                    iconSprite.addKeyframe(new Keyframe(0, 0));
                    panel.insertLayer(iconSprite);
                } else {
                    iconSprite = (Sprite) panel.getLayer(iconId);
                }

                // Locked markers get no hand cursor, are not clickable, and carry a different
                // action command; actionPerformed selects a marker only for the unlocked command.
                iconSprite.setClickable(!marker.locked);
                iconSprite.setCursor(marker.locked ? null : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                markerLayer.setAttribute(StringTable.get(133225), marker);
                iconSprite.setAttribute(StringTable.get(133225), marker);
                iconSprite.setActionCommand(marker.locked ? StringTable.get(133217) : StringTable.get(133225));

                String lockId = markerId + StringTable.get(134043);
                Sprite lockSprite = (Sprite) panel.getLayer(lockId);

                // A marker unlocked since the last refresh fades its lock sprite out.
                if (!marker.locked && lockSprite != null) {
                    lockSprite.setTransition(new Transition(500, 0, true));
                }

                // The active marker refocuses the focus sprite; only inactive locked markers
                // without a lock sprite get a new one.
                if (marker.id == activeId) {
                    setActiveMarker(activeId);
                } else if (marker.locked && lockSprite == null) {
                    // Create new lock icon
                    ImageResource res = loadImage(StringTable.get(134045));
                    lockSprite = new Sprite(160, lockId, res, res, res, null);
                    lockSprite.setParent(markerId);
                    lockSprite.addKeyframe(new Keyframe(0, 8, -7, 0));
                    lockSprite.addKeyframe(new Keyframe(100, 8, -7, 255));
                    panel.insertLayer(lockSprite);
                }

                StringBuilder sb = new StringBuilder();
                List<String> paras = new ArrayList<String>();
                // Title plus subtitle over 20 characters goes on two lines. The title is split at
                // the first separator, and its tail joins the subtitle only if that line stays
                // shorter than the title; otherwise title and subtitle get a line each. A
                // 30-character title split into 12 and 17 with an 8-character subtitle gives 17 +
                // 8 + 2 = 27 < 30, so the tail joins.
                if (marker.title.length() + marker.subtitle.length() > 20) {
                    String[] ts = marker.title.split(StringTable.get(21770), 2);
                    if (ts.length == 2 && ts[1].length() + marker.subtitle.length() + 2 < marker.title.length()) {
                        paras.add(ts[0]);
                        paras.add(ts[1] + StringTable.get(9) + marker.subtitle);
                    } else {
                        paras.add(marker.title);
                        paras.add(marker.subtitle);
                    }
                } else {
                    paras.add(marker.title + StringTable.get(9) + marker.subtitle);
                }

                // Status line: completion for the active marker during a move, another line for
                // the active marker otherwise, a locked line for locked markers, else the distance
                // plus an out-of-reach line when the marker lies beyond the circle.
                if (complete && marker.id == activeId) {
                    paras.add(StringTable.get(137200));
                } else if (marker.id == activeId) {
                    paras.add(StringTable.get(137235));
                } else if (marker.locked) {
                    paras.add(StringTable.get(137253));
                } else if (refPoint != null) {
                    NumberFormat numberFormat = NumberFormat.getIntegerInstance();
                    numberFormat.setGroupingUsed(true);
                    paras.add(StringTable.get(134248) + numberFormat.format(distanceMeters) + StringTable.get(134265));

                    if (outOfReach) {
                        paras.add(StringTable.get(137280));
                    }
                }

                // A configured highlight label adds one more line to that marker's tooltip.
                if (highlightLabel != null && highlightId == marker.id) {
                    paras.add(StringTable.get(134412) + highlightLabel + StringTable.get(134427));
                }

                // Height is 10 plus 14 per line and width is the widest line without markup plus
                // 22; three lines give a height of 52.
                int boxh = 0, boxw = 0, lineh = 14;
                boxh += 10;

                sb.append(StringTable.get(2007)).append(11).append(StringTable.get(134440)).append(StringTable.get(137349)).append(StringTable.get(134477));

                boolean notFirst = false;
                for (String para : paras) {
                    // Lines starting with one prefix are measured with the font flag set, so the
                    // measured width follows that style.
                    Font font = UiUtils.font(para.startsWith(StringTable.get(2351)), false, 11);
                    boxw = Math.max(boxw, TextMetrics.width(TextMetrics.stripMarkup(para, false), font));
                    if (notFirst)
                      sb.append(StringTable.get(-3129));
                    else
                      notFirst = true;
                    sb.append(para);
                    boxh += lineh;
                }

                boxw += 22;

                int tox = 0;
                // By default the box sits above the marker, its centre half its height plus 10 up;
                // a 52-high box is centred 36 px above.
                int toy = -(boxh / 2) - 10;

                int margin = 4;

                // Adjust box if necessary to avoid clipping part content
                if (marker.x - boxw / 2 < margin) {
                    // Shifts the box so its left edge lands on the 4 px margin: boxw 120 at x 30
                    // gives tox = 60 - 30 + 4 = 34, putting the left edge at 30 + 34 - 60 = 4.
                    tox = (boxw / 2) - marker.x + margin;
                } else if (marker.x + boxw / 2 > pw - margin) {
                    // The same on the right: the right edge lands 4 px inside the panel width.
                    tox = pw - (boxw / 2) - marker.x - margin;
                }
                // If the top would pass the margin, the box moves below the marker instead,
                // centred boxh / 2 + 30 down.
                if (marker.y + toy - boxh / 2 < margin) {
                    toy = boxh / 2 + 30;
                }

                String tooltipId = markerId + StringTable.get(134498);

                TextBox tooltip = (TextBox) panel.getLayer(tooltipId);
                // A new tooltip is attached to the icon at its starting offset; an existing one
                // moves to the new offset by transition.
                if (tooltip == null) {
                    tooltip = new TextBox(1000, host, tooltipId, boxw, boxh, false, 20, 100, true);
                    iconSprite.attachTooltip(tooltip, new Keyframe(0, tox, toy, 0));
                    panel.insertLayer(tooltip);
                } else {
                    tooltip.addTransition(new Transition(tox, toy));
                }

                TextStyle ts = tooltip.getTextStyle();
                ts.setEditable(false);
                ts.setScrollable(false);
                ts.setText(sb.toString(), false);

                tooltip.setSize(boxw, boxh);
            }

            String highlightToolId = StringTable.get(134501);
            Sprite highlightTool = (Sprite) panel.getLayer(highlightToolId);

            // The highlight sprite is shown only when a label is set and the highlighted id is in
            // the map; otherwise an existing one fades out.
            PageMarker page = pageMarkers.get(highlightId);

            if (highlightLabel != null && page != null) {
                if (highlightTool == null) {
                    ImageResource res = loadImage(StringTable.get(137372));
                    highlightTool = new Sprite(40, highlightToolId, res, res, res, null);
                    panel.insertLayer(highlightTool);
                }
                highlightTool.addKeyframe(new Keyframe(page.x, page.y));
            } else if (highlightTool != null) {
                highlightTool.setTransition(new Transition(500, 0, true));
            }

            // Each layer returned for the marker group whose id is not a current marker id fades
            // out, which clears markers dropped by a newer marker message.
            panel.updateLayers();
            List<Layer> loadedMarkers = panel.getGroupLayers(markerGroupId, true);
            for (Layer pageLayer : loadedMarkers) {
                if (!notClearLayers.contains(pageLayer.getId())) {
                    pageLayer.setTransition(new Transition(500, 0, true));
                }
            }
        }
        panel.setRepaintEnabled(true);
        panel.flush();

        // Stored after the lock is released, for the circle's frame listener to compare against.
        nearestDistance = nearest;

        // Over 733 means no unlocked out-of-reach marker lies within the full circle, including
        // the Integer.MAX_VALUE case; the timer is then stopped and hidden. A nearest marker at
        // 800 px is beyond the 733 px full radius.
        if (nearestDistance > 733) {
          running = false;
          refreshTimer();
        }
    }

    /**
     * Moves the focus sprite built in attachPanel to the marker with the given id, or fades it
     * when there is none. Keyframes are added only when its last keyframe is elsewhere, so the
     * repeated calls from refreshMarkers do not restart its 200 ms move.
     */
    private final void setActiveMarker(int activeId) {
        this.activeId = activeId;
        PageMarker marker = activeMarker();

        Sprite focusTarget = (Sprite) readerPanel().getLayer(StringTable.get(133283));
        if (marker == null) {
            focusTarget.setTransition(new Transition(200, 0, false));
        } else {
            Keyframe kf = focusTarget.getLastKeyframe();
            if (kf == null || kf.x != marker.x || kf.y != marker.y) {
                focusTarget.addKeyframe(new Keyframe(0, marker.x, marker.y, 0));
                focusTarget.addKeyframe(new Keyframe(200, marker.x, marker.y));
            }
            focusTarget.setClickable(false);
        }
    }

    /**
     * Null when activeId is -1 or not in the current map.
     */
    public PageMarker activeMarker() {
        return pageMarkers.get(activeId);
    }

    /**
     * Shows the oldest queued popup; if a popup is still on screen, showPopup puts it back at the
     * end of the queue.
     */
    private final void flushPending() {
        synchronized (pendingPaths) {
            if (pendingPaths.size() > 0) {
                showPopup((String) pendingPaths.remove(0));
            }
        }
    }

    /**
     * Shows popups one at a time. A non-null path is queued while there is no panel or a popup is
     * on screen; a null path closes the current popup and shows the oldest queued one, if any.
     * Three paths arriving in quick succession show the first and queue two, and each later call
     * with null advances by one.
     */
    private final void showPopup(String path) {

        ReaderPanel panel = readerPanel();
        String id = StringTable.get(133939);

        if (path != null && (panel == null || panel.getLayer(id) != null)) {
            // No panel or popup already present - enqueue
            synchronized (pendingPaths) {
                pendingPaths.add(path);
            }
            return;
        } else if (panel == null) {
            return;
        }

        // Any current popup group is removed before the next one is built.
        panel.removeGroup(id);

        if (path == null) {
            synchronized (pendingPaths) {
                if (pendingPaths.size() > 0) {
                    path = (String) pendingPaths.remove(0);
                }
            }
        }

        if (path != null) {
            int w = panel.getWidth(), h = panel.getHeight();
            Layer root = panel.createGroup(id);
            root.addKeyframe(new Keyframe(w / 2, h / 2));

            // A full-panel overlay behind the popup text, carrying its own action command.
            OverlayLayer ol = new OverlayLayer(1000, StringTable.get(137100), new Color(255, 255, 255, 128), w, h);
            ol.setParent(id);
            ol.setActionCommand(StringTable.get(6409));
            ol.addKeyframe(new Keyframe(0, 0));
            panel.addLayer(ol);

            int mw = 420;
            int mh = 146;

            // A size found in the content fixes the box; otherwise it starts at 420 by 146 and
            // sizes itself to the content.
            int[] box = parseBoxSize(path);
            if (box != null) {
                mw = box[0];
                mh = box[1];
            }

            // Display an additional popup
            TextBox text = new TextBox(10001, host, StringTable.get(133952), mw, mh, false, 100, 1000, true);
            if (box == null) {
                text.setAutoSize(true);
            }
            text.setParent(id);
            text.addKeyframe(new Keyframe(0, 0));
            TextStyle ts = text.getTextStyle();
            ts.setOwner(readerWindow);
            ts.setContent(path + StringTable.get(133965));

            panel.addLayer(text);
        }
    }

    /**
     * Reads width and height from the text after a tag marker up to the next '<', split at a
     * separator. A value of 300, separator, 120 gives {300, 120}; a width alone gives {300, 0}; a
     * marker with no '<' after it gives {0, 0}. Returns null when the marker is absent or a part
     * is not a number.
     */
    private final int[] parseBoxSize(String path) {
        int index = path.indexOf(StringTable.get(137086));
        int mw = 0;
        int mh = 0;
        try {
            if (index > -1) {
                for (int a = index +  StringTable.get(137086).length(); a < path.length(); a++) {
                    if (path.charAt(a) == '<') {
                        // Found tag end - parse contents
                        String value = path.substring(index + StringTable.get(137086).length(), a);
                        String[] split = value.split(StringTable.get(21770));

                        if (split[0] != null && !split[0].isEmpty())
                            mw = Integer.parseInt(split[0]);
                        if (split.length > 1) {
                            if (split[1] != null && !split[1].isEmpty()) {
                                mh = Integer.parseInt(split[1]);
                            }
                        }
                        break;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
        return new int[] {mw, mh};
    }

    /**
     * Returns the panel only while the window is visible, attaching a new one under the window's
     * tree lock when its card is not yet a ReaderPanel; otherwise null, which the refresh methods
     * take as nothing to draw.
     */
    private final ReaderPanel readerPanel() {
        ReaderPanel active = null;
        ReaderWindow window = readerWindow;
        if (window != null && window.isVisible()) {
            synchronized (window.getTreeLock()) {
                Component c = window.getCard(StringTable.get(137044));
                if (c instanceof ReaderPanel) {
                    active = (ReaderPanel) c;
                } else {
                    active = attachPanel(host, window);
                }
            }
        }
        return active;
    }

    public void start() {
    }

    public void stop() {

    }

    public void handleReply(MessageData m) {
    }
    
    /**
     * Fades out the waiting overlay built in attachPanel; called when the host first reports
     * ready.
     */
    public void fadeOutOverlay() {
        ReaderPanel panel = readerPanel();
        if (panel == null)
            return;
        OverlayLayer ol = (OverlayLayer) panel.getLayer(StringTable.get(-9533));
        if (ol != null)
          ol.addTransition(new Transition(0, 0, false));
    }

    /**
     * Centres the waiting overlay and stretches it over the whole panel, since attachPanel builds
     * it at 10 by 10.
     */
    public void resizeOverlay() {
        ReaderPanel panel = readerPanel();
        if (panel == null)
            return;
        OverlayLayer ol = (OverlayLayer) panel.getLayer(StringTable.get(-9533));
        if (ol != null) {
            ol.addKeyframe(new Keyframe(panel.getWidth() / 2, panel.getHeight() / 2));
            ol.setSize(panel.getWidth(), panel.getHeight());
        }
    }

    /**
     * Undoes attach: drops the instance entry, unregisters commands, disposes the window and
     * removes listeners. The window field is cleared so later refreshes find no panel.
     */
    @Override
    public void close() {
        synchronized (instances) {
            instances.remove(host);
        }

        for (String cmd : COMMAND_NAMES) {
            host.unregisterCommand(cmd, this);
        }

        if (readerWindow != null) {
            readerWindow.dispose();
            readerWindow = null;
        }

        // Detach from events
        host.removeListener(this);

        AppContext.properties.removePropertyChangeListener(this);

        System.err.println(StringTable.get(133909) + ReadingTimerPlugin.class.getName());

    }

    /**
     * Copies the instances under the lock and closes them afterwards, because close removes each
     * entry from the same map and would otherwise change it during iteration.
     */
    public static void disposeAll() {
        ReadingTimerPlugin[] plugins;
        synchronized (instances) {
            plugins = (ReadingTimerPlugin[]) instances.values().toArray(new ReadingTimerPlugin[0]);
        }

        for (ReadingTimerPlugin p : plugins) {
            p.close();
        }
    }

    public String getId() {
        return pluginId;
    }

    /**
     * Reacts to the properties subscribed in attach. A matching ReaderWindow gets a panel at once;
     * the ready property sets ready and fades the overlay, only on the first such change; two
     * others, the second only when its new value is false, clear ready and spread the overlay, and
     * only while the host has no active dialog.
     */
    public void propertyChange(PropertyChangeEvent event) {
        onState(host.getState());
        if (StringTable.get(14341).equals(event.getPropertyName())) {
            // Nothing to do for this property

        } else if (StringTable.get(11519).equals(event.getPropertyName()) && event.getNewValue() instanceof ReaderWindow) {
            ReaderWindow window = (ReaderWindow) event.getNewValue();
            if (StringTable.get(137076).equals(window.getWindowId())) {
                openWindow(host, window, 0);
            }
        } else if (StringTable.get(10489).equals(event.getPropertyName())) {

            if (!ready) {
                ready = true;
                fadeOutOverlay();
            }

        } else if ((StringTable.get(3111).equals(event.getPropertyName())
                || StringTable.get(3153).equals(event.getPropertyName()) && !(Boolean) event.getNewValue())
                && host.getActiveDialog() == null) {
            ready = false;
            resizeOverlay();
        }
    }

    /**
     * Schedules a panel, with no delay, for each window found under the plugin's window id.
     */
    public void reopenWindows() {
        for (ReaderWindow window : (List<ReaderWindow>) ReaderWindow.findAll(StringTable.get(137076), host)) {

            openWindow(host, window, 0);
        }
    }

    // Handles the registered commands
    public boolean onCommand(String command, String opt, String data, Frame win) {
        onState(host.getState());
        if (StringTable.get(132536).equalsIgnoreCase(command)) {
            String id = StringTable.get(133618);
            // An option with a leading prefix carries its own id: the part before the first
            // separator replaces the default id and the rest becomes the option.
            if (opt.startsWith(StringTable.get(27793))) {
                String[] split = opt.split(StringTable.get(1947), 2);
                id = split[0];
                opt = split.length > 1 ? split[1] : "";
            }
            boolean preloadChanged = false;
            // Three options set, clear or flip preload; turning it on loads one fixed page plus
            // the current and next pages, and turning it off unloads the current and next pages.
            if (StringTable.get(133633).equals(opt)) {
                preload = true;
                preloadChanged = true;
            } else if (StringTable.get(133641).equals(opt)) {
                preload = false;
                preloadChanged = true;
            } else if (StringTable.get(133649).equals(opt)) {
                preload = !preload;
                preloadChanged = true;
            }
            if (preloadChanged) {
                if (preload) {
                    loadPage(StringTable.get(133655));
                    loadPages();
                } else {
                    unloadPages();
                }
            }
            // Other options run a configured template, with its placeholder replaced by the id,
            // only while the window is visible; the command then counts as handled.
            if (readerWindow != null && readerWindow.isVisible()) {
                String tmplt = (String) commandTemplates.get(opt.toLowerCase());
                if (tmplt != null) {
                    UiUtils.toFront(readerWindow);
                    host.execute(tmplt.replace(StringTable.get(133682), id), null, readerWindow, false, false, false);
                    return true;
                }
            }
            // False whenever no template ran, even if preload changed.
            return false;
        } else if (StringTable.get(132553).equalsIgnoreCase(command)) {
            // Reopen window
            AppContext.schedule(host, 500L, new Runnable() {
                @Override
                public void run() {
                    reopenWindows();
                }
            });
            // Reopening runs 500 ms later, while the command reports handled at once.
            return true;
        } else if (StringTable.get(132564).equalsIgnoreCase(command)) {
            // Null closes the current popup and shows the next queued one.
            showPopup(null);
            return true;
        } else if (StringTable.get(132573).equalsIgnoreCase(command)) {

            // Loads the page named by the option, only while preload is on.
            loadPage(opt);
            return true;
        } else if (StringTable.get(132582).equalsIgnoreCase(command)) {
            return true;
        } else {
            return false;
        }
    }

    private final void unloadPages() {
        unloadPage(currentPath);
        unloadPage(nextPath);
    }

    private final void loadPages() {
        loadPage(currentPath);
        loadPage(nextPath);
    }

    private final void onState(String state) {
    }

    public void onDocument(DocumentModel model, Lifecycle src) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    // Attaches the reader panel to the window after the given delay
    public synchronized void openWindow(final PluginHost host, final ReaderWindow window, int delayMs) {

        // Runs through AppContext.schedule even with zero delay; the method's monitor covers only
        // the scheduling, not attachPanel itself.
        AppContext.schedule(host, delayMs, new Runnable() {
            @Override
            public void run() {
                attachPanel(host, window);
            }
        });
    }

    /**
     * Logs and sends a new request message to the host; attachPanel calls it before building each
     * new panel.
     */
    public void sendStartRequest() {
        AppContext.log(StringTable.get(133592));
        MessageData m = host.messages().create(StringTable.get(133609));
        host.send(m);
    }

    /**
     * Puts a ReaderPanel into the window's card container, or returns the existing one when it
     * carries the plugin's property. A new panel replaces the old card component, gets background,
     * spinner, marker group, focus sprite and waiting overlay, and then shows queued popups. While
     * the container has zero size it retries after 1000 ms.
     */
    private final ReaderPanel attachPanel(PluginHost host, final ReaderWindow window) {

        try {

            synchronized (lock) {
                // The window is recorded before any check, so later readerPanel calls look in this
                // window.
                readerWindow = window;

                Component existing = window.getCard(StringTable.get(137044));
                if (existing instanceof ReaderPanel) {

                    ReaderPanel panel = (ReaderPanel) existing;
                    // Only a panel carrying this property value is reused; any other ReaderPanel
                    // is replaced.
                    if (StringTable.get(4176).equals(panel.getProperty(StringTable.get(133377)))) {
                        readerPanel = panel;
                        return panel;
                    } else {
                        // Use new reader panel
                        readerPanel = null;
                    }
                }

                final Container root = existing.getParent();
                if (root == null) {
                    return null;
                }

                Dimension size = root.getSize();

                int w = size.width;
                int h = size.height;

                if (w == 0 || h == 0) {
                    // Not laid out yet - retry a bit later
                    AppContext.warn(StringTable.get(133388));
                    // The retry goes through openWindow, so it is scheduled rather than looping
                    // here.
                    openWindow(host, window, 1000);
                    return null;
                }

                sendStartRequest();

                // The field is set before the spinner thread starts, and that thread compares
                // against it to know when to stop.
                readerPanel = new ReaderPanel(host, w, h, 10000, 10);
                readerPanel.setProperty(StringTable.get(133377), StringTable.get(4176));
                readerPanel.setName(StringTable.get(137044));
                readerPanel.setPreferredSize(size);
                readerPanel.setBuffered(false);
                readerPanel.setCanvasSize(w, h);
                readerPanel.applyBackground(UiUtils.panelBackground);
                readerPanel.setActionHandler(this);

                // A new panel starts with no pages in use.
                currentPath = null;
                nextPath = null;

                // Showing the panel loads the pages in use and hiding it unloads them, through the
                // preload-aware loadPages.
                readerPanel.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        if (readerPanel.isShowing()) {
                            loadPages();
                        } else {
                            unloadPages();
                        }
                    }
                });

                Sprite sprite = new Sprite(-100, loadImage(StringTable.get(137048)));
                sprite.setStatic(true);

                readerPanel.addLayer(sprite);
                sprite.setTint(Palette.backdrop);
                sprite.addKeyframe(new Keyframe(0, 0));

                // An image-less sprite at the panel centre; the loading thread cycles spinner
                // images on it.
                final Sprite centerSprite = new Sprite(-99, null);
                centerSprite.setStatic(true);

                readerPanel.addLayer(centerSprite);

                centerSprite.addKeyframe(new Keyframe(w/2, h/2));

                Layer markerGroup = readerPanel.createGroup(StringTable.get(133478));
                markerGroup.addKeyframe(new Keyframe(0, 0));

                // Focus position marker will be mapped to the active page marker
                ImageResource focusImage = loadImage(StringTable.get(133299));
                Sprite focusMarker = new Sprite(50, StringTable.get(133283), focusImage, focusImage, focusImage, null);
                readerPanel.addLayer(focusMarker);

                // After 100 ms the thread registers six frames and shows one every 150 ms, a full
                // cycle taking 900 ms, until the window hides or readerPanel points to another
                // panel.
                Thread loading = new Thread() {
                    @Override
                    public void run() {
                        AppContext.log(StringTable.get(137531) + getName());

                        ReaderPanel currentPanel = readerPanel;
                        try {
                            Thread.sleep(100);

                            ImageResource[] spin = new ImageResource[6];
                            for (int a = 0; a < spin.length; a++) {
                                spin[a] = host.getImage(StringTable.get(137572) + a + StringTable.get(-5714));
                                readerPanel.registerImage(spin[a]);
                            }
                            int ph = 0;
                            while (window.isVisible() && currentPanel == readerPanel) {
                                Thread.sleep(150);
                                centerSprite.setImage(spin[ph]);
                                currentPanel.repaint();
                                ph++;
                                ph = ph % spin.length;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        AppContext.log(StringTable.get(137614) + getName());
                    }
                };
                loading.start();

                // The old card's visibility is read before removal, so the new card is shown only
                // if the old one was.
                boolean needShow = existing.isVisible();

                // Switch elements
                root.remove(existing);
                root.add(readerPanel, StringTable.get(137044));

                // Register the panel with the window
                window.putCard(StringTable.get(137044), readerPanel);

                if (needShow) {
                    ((CardLayout) root.getLayout()).show(root, StringTable.get(137044));
                }

                // Popups queued while there was no panel are shown once the card is in place.
                flushPending();

                int overlayLayerIndex = 100000;
                // Built 10 by 10; resizeOverlay stretches it to the panel while the host is not
                // ready, and the message box below is parented to it.
                OverlayLayer ol =
                        new OverlayLayer(overlayLayerIndex, StringTable.get(-9533), new Color(255, 255, 255, 160), 10, 10);
                ol.setActionCommand(StringTable.get(6409));
                ol.setCursor(Cursor.getDefaultCursor());
                readerPanel.addLayer(ol);

                TextBox msgBox = new TextBox(overlayLayerIndex + 1, host, StringTable.get(-9004), 420, 144, false, 100, 1000, true);
                msgBox.setParent(ol.getId());
                msgBox.addKeyframe(new Keyframe(0, 0));
                TextStyle ts = msgBox.getTextStyle();
                ts.setOwner(window);
                ts.setFontSize(15.0f);
                ts.setContent(StringTable.get(-8991));

                readerPanel.addLayer(msgBox);

                if (!ready)
                    resizeOverlay();

                return readerPanel;
            }
        } catch (Exception ex) {
            // Any exception in this setup is reported to the host and the method returns null.
            host.reportError(StringTable.get(133584), ex, "");
        }
        return null;
    }

    /**
     * Selecting an unlocked marker sends its id to the host in a new message; the cancel command
     * cancels through the host; any other command is only logged. The source must be a Layer
     * holding the marker attribute.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (StringTable.get(133225).equals(cmd)) {
            // Select given marker
            PageMarker page = (PageMarker) ((Layer) ae.getSource()).getAttribute(StringTable.get(133225));
            AppContext.log(StringTable.get(133127) + page);

            MessageData m = host.messages().create(StringTable.get(133144));
            m.put(StringTable.get(133151), page.id);
            host.send(m);
        } else if (StringTable.get(133255).equals(cmd)) {
            // Cancel
            host.cancel();
        } else {
            AppContext.log(StringTable.get(133265) + cmd + StringTable.get(28744) + ae);
        }
    }

    // Direction between two points as a fraction of a full turn, shifted by half a turn
    private final float turnAngle(Point from, Point to) {
        // From (0, 0) to (10, 0), atan2(0, -10) = pi gives 0.5 - 0.5 = 0; from (10, 0) to (0, 0)
        // gives -0.5.
        return (float) (Math.atan2(from.y - to.y, from.x - to.x) / Math.PI / 2) - 0.5f;
    }

    public void onVisibility(boolean blocked) {
    }

    /**
     * Images are tied to the current readerPanel field, which is null before any panel exists.
     */
    private final ImageResource loadImage(String name) {
        return host.getPanelImage(name, readerPanel);
    }

    /**
     * Fields are fixed at construction except locked, which startPage sets later; it is volatile
     * so the new value is visible to threads that refresh the markers.
     */
    private static class PageMarker {

        final int id;
        final int x, y;
        final String title, subtitle;
        final boolean visited;
        volatile boolean locked;

        public PageMarker(MessageData marker) {
            this.id = marker.getByte(StringTable.get(135699));
            this.x = marker.getShort(StringTable.get(-8525));
            this.y = marker.getShort(StringTable.get(-8517));
            this.title = marker.getString(StringTable.get(10418));
            this.subtitle = marker.getString(StringTable.get(137664));
            this.visited = marker.getBoolean(StringTable.get(137672));
            this.locked = marker.getBoolean(StringTable.get(137683));
        }

        @Override
        public String toString() {
            return StringTable.get(137655) + id + StringTable.get(9) + title + StringTable.get(9) + subtitle + StringTable.get(14);
        }

        /**
         * Returns a new Point on each call, built from the final coordinates.
         */
        public Point point() {
            return new Point(x, y);
        }
    }
}
