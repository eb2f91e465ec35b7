package com.valleRen.tracking.behavioral.collection;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseInputListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseWheelEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseWheelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * Collects the global keyboard and mouse events (jnativehook) for the behavioral analysis:
 * click records, key records, the mouse paths that end at a click, the intervals between
 * input actions, the drag flag, and cumulative counters. The buffers are guarded by {@link #getLock()}.
 * <p>
 * An action is a click, a key press, a scroll step, or a mouse move that starts after the
 * pointer rested for MOVEMENT_PAUSE_MS; the intervals are the gaps between actions.
 */
public class EventCollector implements NativeKeyListener, NativeMouseInputListener, NativeMouseWheelListener {

    private static final Logger LGR = Logger.getLogger(EventCollector.class);

    private static final int CLICK_CAPACITY = 500;
    private static final int PATH_CAPACITY = 100;
    private static final int KEY_CAPACITY = 200;
    private static final int INTERVAL_CAPACITY = 500;
    private static final int MAX_PATH_POINTS = 2000;
    private static final long MOVEMENT_PAUSE_MS = 200;
    /** The speed at a click is the distance covered over this last stretch before it. */
    private static final long CLICK_SPEED_WINDOW_MS = 100;
    /** The initial direction of a path is taken at the first point this far from its start. */
    private static final double INITIATION_DISTANCE_PX = 5;
    /** Event times are re-anchored to the wall clock when they fall this far behind it (system sleep). */
    private static final long MAX_EVENT_LAG_MS = 5000;

    /** A mouse path from the previous click (or the first move) to a click. Speeds in px/ms. */
    public record CompletedPath(double straightLineDistance, double totalDistance, double meanVelocity,
                                double velocityVariance, double speedAtClick, double pathEfficiency,
                                int pointCount, int directionReversals, long pathDurationMs,
                                int accelerationZeroCrossings, double initiationAngularError,
                                double approachDeceleration) {
    }

    private record Point(int x, int y, long t) {
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final RingBuffer<MouseEventRecord> clickEvents = new RingBuffer<>(CLICK_CAPACITY);
    private final RingBuffer<CompletedPath> completedPaths = new RingBuffer<>(PATH_CAPACITY);
    private final RingBuffer<KeyEventRecord> keyEvents = new RingBuffer<>(KEY_CAPACITY);
    private final RingBuffer<Long> intervals = new RingBuffer<>(INTERVAL_CAPACITY);
    private final List<Point> pathPoints = new ArrayList<>();

    private volatile int totalClicks = 0;
    private volatile int totalMoves = 0;
    private volatile int totalKeys = 0;
    private volatile int totalScrolls = 0;
    private volatile int totalActions = 0;
    private volatile boolean dragActive = false;

    private MouseEventRecord lastClick = null;
    private int movesSinceLastClick = 0;
    private long lastActionMs = -1;
    private long lastMoveMs = -1;
    private long lastKeyMs = -1;
    private long whenAnchor = 0;
    private long wallAnchor = 0;
    private boolean running = false;

    // ─── Global hook ───────────────────────────────────────────────────────

    /** Registers the global hook and this collector's listeners; does nothing when already running. */
    public synchronized void start() {
        if (running) {
            return;
        }
        java.util.logging.Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.WARNING);
        try {
            if (!GlobalScreen.isNativeHookRegistered()) {
                GlobalScreen.registerNativeHook();
            }
            GlobalScreen.addNativeKeyListener(this);
            GlobalScreen.addNativeMouseListener(this);
            GlobalScreen.addNativeMouseMotionListener(this);
            GlobalScreen.addNativeMouseWheelListener(this);
            running = true;
            LGR.info("EventCollector: input listeners added");
        } catch (NativeHookException e) {
            LGR.error("EventCollector: could not register the global input hook: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the listeners; does nothing when not running. The global hook stays registered: jnativehook 2.2 shuts its
     * event dispatcher down on unregister, so a hook registered again for the next task delivers no events.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        GlobalScreen.removeNativeKeyListener(this);
        GlobalScreen.removeNativeMouseListener(this);
        GlobalScreen.removeNativeMouseMotionListener(this);
        GlobalScreen.removeNativeMouseWheelListener(this);
        running = false;
        dragActive = false;
        LGR.info("EventCollector: input listeners removed");
    }

    // ─── jnativehook listeners ─────────────────────────────────────────────

    @Override
    public void nativeMouseMoved(NativeMouseEvent e) {
        onMove(e);
    }

    @Override
    public void nativeMouseDragged(NativeMouseEvent e) {
        dragActive = true;
        onMove(e);
    }

    @Override
    public void nativeMousePressed(NativeMouseEvent e) {
        lock.writeLock().lock();
        try {
            long ts = timestampOf(e);
            totalClicks++;
            recordAction(ts);
            completedPaths.add(buildPath(e.getX(), e.getY(), ts));
            MouseEventRecord click = new MouseEventRecord(ts, e.getX(), e.getY(), movesSinceLastClick,
                    lastClick == null ? 0 : ts - lastClick.timestampMs());
            clickEvents.add(click);
            lastClick = click;
            movesSinceLastClick = 0;
            pathPoints.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void nativeMouseReleased(NativeMouseEvent e) {
        dragActive = false;
    }

    @Override
    public void nativeMouseWheelMoved(NativeMouseWheelEvent e) {
        lock.writeLock().lock();
        try {
            totalScrolls++;
            recordAction(timestampOf(e));
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        lock.writeLock().lock();
        try {
            long ts = timestampOf(e);
            totalKeys++;
            recordAction(ts);
            keyEvents.add(new KeyEventRecord(e.getKeyCode(), ts, lastKeyMs < 0 ? 0 : ts - lastKeyMs));
            lastKeyMs = ts;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void onMove(NativeMouseEvent e) {
        lock.writeLock().lock();
        try {
            long ts = timestampOf(e);
            totalMoves++;
            movesSinceLastClick++;
            if (lastMoveMs < 0 || ts - lastMoveMs >= MOVEMENT_PAUSE_MS) {
                recordAction(ts);
            }
            lastMoveMs = ts;
            pathPoints.add(new Point(e.getX(), e.getY(), ts));
            if (pathPoints.size() > MAX_PATH_POINTS) {
                pathPoints.remove(0);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ─── Internals (called under the write lock) ───────────────────────────

    private void recordAction(long ts) {
        totalActions++;
        if (lastActionMs >= 0) {
            intervals.add(Math.max(0, ts - lastActionMs));
        }
        lastActionMs = ts;
    }

    /**
     * Wall-clock time of an event. jnativehook stamps native events on the system's own event clock
     * (milliseconds since the X server / system start), which is mapped onto the wall clock through an
     * anchor; events made in Java carry no time and get the current time.
     */
    private long timestampOf(NativeInputEvent e) {
        long now = System.currentTimeMillis();
        long when = e.getWhen();
        if (when <= 0) {
            return now;
        }
        long ts = wallAnchor + (when - whenAnchor);
        if (whenAnchor == 0 || when < whenAnchor || now - ts > MAX_EVENT_LAG_MS) {
            whenAnchor = when;
            wallAnchor = now;
            ts = now;
        }
        return ts;
    }

    private CompletedPath buildPath(int cx, int cy, long ct) {
        int n = pathPoints.size();
        double sx = lastClick != null ? lastClick.x() : (n > 0 ? pathPoints.get(0).x() : cx);
        double sy = lastClick != null ? lastClick.y() : (n > 0 ? pathPoints.get(0).y() : cy);
        double straight = Math.hypot(cx - sx, cy - sy);

        // Total distance and direction reversals over start -> points -> click
        double total = 0;
        int reversals = 0;
        double px = sx, py = sy, pdx = 0, pdy = 0;
        for (int i = 0; i <= n; i++) {
            double x = i < n ? pathPoints.get(i).x() : cx;
            double y = i < n ? pathPoints.get(i).y() : cy;
            double dx = x - px, dy = y - py;
            if (dx != 0 || dy != 0) {
                total += Math.hypot(dx, dy);
                if (pdx * dx + pdy * dy < 0) {
                    reversals++;
                }
                pdx = dx;
                pdy = dy;
            }
            px = x;
            py = y;
        }

        // Segment speeds between move points; same-millisecond points are merged into the next segment
        List<double[]> speeds = new ArrayList<>(); // {speed px/ms, time of segment end}
        double pending = 0;
        for (int i = 1, segStart = 0; i < n; i++) {
            Point a = pathPoints.get(i - 1), b = pathPoints.get(i);
            pending += Math.hypot(b.x() - a.x(), b.y() - a.y());
            long dt = b.t() - pathPoints.get(segStart).t();
            if (dt > 0) {
                speeds.add(new double[]{pending / dt, b.t()});
                pending = 0;
                segStart = i;
            }
        }
        double meanVelocity = 0, velocityVariance = 0;
        int peak = 0;
        for (int i = 0; i < speeds.size(); i++) {
            meanVelocity += speeds.get(i)[0];
            if (speeds.get(i)[0] > speeds.get(peak)[0]) {
                peak = i;
            }
        }
        if (!speeds.isEmpty()) {
            meanVelocity /= speeds.size();
            for (double[] s : speeds) {
                velocityVariance += (s[0] - meanVelocity) * (s[0] - meanVelocity);
            }
            velocityVariance /= speeds.size();
        }

        int zeroCrossings = 0;
        double prevAccel = 0;
        for (int i = 1; i < speeds.size(); i++) {
            double accel = speeds.get(i)[0] - speeds.get(i - 1)[0];
            if (accel != 0) {
                if (prevAccel != 0 && Math.signum(accel) != Math.signum(prevAccel)) {
                    zeroCrossings++;
                }
                prevAccel = accel;
            }
        }

        // Deceleration from the peak speed to the last segment, px/ms²
        double deceleration = 0;
        if (!speeds.isEmpty()) {
            double[] top = speeds.get(peak), last = speeds.get(speeds.size() - 1);
            if (last[1] > top[1]) {
                deceleration = (top[0] - last[0]) / (last[1] - top[1]);
            }
        }

        // Distance covered within the last stretch before the click
        double recent = 0;
        for (int i = 0; i < n; i++) {
            Point p = pathPoints.get(i);
            if (p.t() > ct - CLICK_SPEED_WINDOW_MS) {
                double ax = i > 0 ? pathPoints.get(i - 1).x() : sx, ay = i > 0 ? pathPoints.get(i - 1).y() : sy;
                recent += Math.hypot(p.x() - ax, p.y() - ay);
            }
        }

        // Angle between the initial movement direction and the straight line to the click
        double initiationError = 0;
        if (n > 0 && straight > 0) {
            Point init = pathPoints.get(n - 1);
            for (Point p : pathPoints) {
                if (Math.hypot(p.x() - sx, p.y() - sy) >= INITIATION_DISTANCE_PX) {
                    init = p;
                    break;
                }
            }
            double ix = init.x() - sx, iy = init.y() - sy;
            double len = Math.hypot(ix, iy);
            if (len > 0) {
                double cos = (ix * (cx - sx) + iy * (cy - sy)) / (len * straight);
                initiationError = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
            }
        }

        return new CompletedPath(straight, total, meanVelocity, velocityVariance,
                recent / CLICK_SPEED_WINDOW_MS, total > 0 ? Math.min(1.0, straight / total) : 1.0,
                n, reversals, n > 0 ? ct - pathPoints.get(0).t() : 0,
                zeroCrossings, initiationError, Math.max(0, deceleration));
    }

    // ─── Accessors (buffers: hold getLock().readLock() while reading) ──────

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public RingBuffer<MouseEventRecord> getClickEvents() {
        return clickEvents;
    }

    public RingBuffer<CompletedPath> getCompletedPaths() {
        return completedPaths;
    }

    public RingBuffer<KeyEventRecord> getKeyEvents() {
        return keyEvents;
    }

    /** Gaps in ms between consecutive input actions. */
    public RingBuffer<Long> getIntervals() {
        return intervals;
    }

    /** True while a mouse button is held and the mouse is moving with it. */
    public boolean isDragActive() {
        return dragActive;
    }

    public int getTotalClicks() {
        return totalClicks;
    }

    public int getTotalMoves() {
        return totalMoves;
    }

    public int getTotalKeys() {
        return totalKeys;
    }

    public int getTotalScrolls() {
        return totalScrolls;
    }

    /** Input actions (clicks, key presses, scroll steps, movement starts) since creation. */
    public int getTotalActions() {
        return totalActions;
    }
}
