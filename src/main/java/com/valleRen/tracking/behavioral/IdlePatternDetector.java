package com.valleRen.tracking.behavioral;

import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.models.CompanySettings;
import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * Detects suspicious anti-idle automation patterns lasting a full configured
 * window.
 * Works independently of the BehavioralAnalysisEngine loop.
 */
public class IdlePatternDetector {

    private static final Logger LGR = Logger.getLogger(IdlePatternDetector.class);

    private static volatile IdlePatternDetector instance;

    // ─── Scheduler ─────────────────────────────────────────────────────────

    /** Default interval — the actual interval is read from CompanySettings. */
    public static final int DEFAULT_ANALYSIS_INTERVAL_MINUTES = 30;

    /**
     * Maximum history records to keep (e.g. 6 windows × 30 min = 3 hours of history).
     */
    private static final int MAX_HISTORY_WINDOWS = 6;

    /** Returns the current configured interval from CompanySettings (minutes). */
    public static int getAnalysisIntervalMinutes() {
        return CompanySettings.getBehavioralWindowMinutes();
    }

    private ScheduledExecutorService scheduler;

    // ─── History State ─────────────────────────────────────────────────────

    /** Most recent operational window summaries, up to MAX_HISTORY_WINDOWS. */
    private final LinkedList<WindowSummary> windowHistory = new LinkedList<>();

    // ─── Counter Deltas State ──────────────────────────────────────────────

    private int prevClicks = 0;
    private int prevMoves = 0;
    private int prevKeys = 0;
    private int prevScrolls = 0;
    /** Unix epoch millis of the last time counters were snapshotted. */
    private long lastSnapshotTimeMs = 0L;

    private IdlePatternDetector() {
    }

    public static IdlePatternDetector getInstance() {
        if (instance == null) {
            synchronized (IdlePatternDetector.class) {
                if (instance == null) {
                    instance = new IdlePatternDetector();
                }
            }
        }
        return instance;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Starts the scheduler to run periodic analysis at the configured interval.
     * Call once after the tracker session/clock-in is confirmed running.
     */
    public synchronized void start() {
        if (!CompanySettings.isBehavioralDetectionEnabled()) {
            LGR.debug("Behavioral detection disabled, skipping IdlePatternDetector start");
            return;
        }
        stop(); // safety — stop any existing scheduler first
        reset(); // reset state to sync with current engine counters and fresh monitoring period
        int intervalMinutes = getAnalysisIntervalMinutes();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "IdlePatternDetector-Scheduler");
            t.setDaemon(true);
            return t;
        });
        LGR.info("Starting IdlePatternDetector scheduler (interval=" + intervalMinutes + " minutes)");
        scheduler.scheduleAtFixedRate(() -> {
            try {
                analyze();
            } catch (Exception e) {
                LGR.error("Error during IdlePatternDetector periodic analysis: " + e.getMessage(), e);
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }

    /**
     * Restarts the scheduler with the current interval from CompanySettings.
     * Does nothing unless the scheduler and the tracker are running.
     */
    public synchronized void restartWithNewInterval() {
        if (scheduler != null && AppData.isTrackerOnRunning) {
            LGR.info("Restarting IdlePatternDetector with new interval: "
                    + getAnalysisIntervalMinutes() + " minutes");
            stop();  // may also run a final analysis for the partial window
            start(); // reset() is called inside start() too, which is fine
        }
    }

    /**
     * Stops the scheduler and cancels any pending analysis.
     * Call when the tracker stops or clocks out.
     */
    public synchronized void stop() {
        if (scheduler != null) {
            LGR.debug("Stopping IdlePatternDetector scheduler");
            scheduler.shutdownNow();
            scheduler = null;
        }
        int intervalMin = getAnalysisIntervalMinutes();
        long thresholdMs = Math.max(5 * 60 * 1000L, (long) (intervalMin * 0.8333333333333334 * 60 * 1000L));
        long durationMs = System.currentTimeMillis() - lastSnapshotTimeMs;
        if (durationMs >= thresholdMs && AppData.isTrackerOnRunning) {
            try {
                analyze();
            } catch (Exception e) {
                LGR.error("Error during final IdlePatternDetector analysis on stop: " + e.getMessage(), e);
            }
        }
    }

    /** Stops the scheduler and releases singleton reference. Call on app exit. */
    public static void destroy() {
        synchronized (IdlePatternDetector.class) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        }
    }

    /**
     * Resets all phase baselines, history, and delta state.
     * Call when the tracker session starts or is restarted.
     */
    public synchronized void reset() {
        windowHistory.clear();
        prevClicks = 0;
        prevMoves = 0;
        prevKeys = 0;
        prevScrolls = 0;
        lastSnapshotTimeMs = System.currentTimeMillis();
        captureCurrentCounters();
        LGR.debug("IdlePatternDetector state reset");
        
        // Update dashboard UI to clean state immediately
        Platform.runLater(() -> {
            if (AppControllers.MainScreenController != null) {
                AppControllers.MainScreenController.handleCleanWindowDetected();
            }
        });
    }

    // ─── Internal Counter Helpers ──────────────────────────────────────────

    /**
     * Snapshots the current counters from BehavioralAnalysisEngine's
     * EventCollector as the baseline for the next window delta.
     * Called on reset and while the user is idle.
     */
    private void captureCurrentCounters() {
        BehavioralAnalysisEngine engine = BehavioralAnalysisEngine.getInstance();
        if (engine != null && engine.collector != null) {
            EventCollector collector = engine.collector;
            this.prevClicks = collector.getTotalClicks();
            this.prevMoves = collector.getTotalMoves();
            this.prevKeys = collector.getTotalKeys();
            this.prevScrolls = collector.getTotalScrolls();
        }
        this.lastSnapshotTimeMs = System.currentTimeMillis();
    }

    /**
     * Checks if the user is currently in an idle state.
     */
    private boolean isUserCurrentlyIdle() {
        // Direct idle state flag check from running activity model
        if (AppData.runningActivityModel != null && AppData.runningActivityModel.isIdle()) {
            return true;
        }
        // Check if any modal warning or countdown dialog is active
        if (AppData.tracking != null && 
           (AppData.tracking.idleTimeAlertShowing || AppData.tracking.isShowBeforeIdleTimeShowing)) {
            return true;
        }
        return false;
    }

    // ─── Analysis ──────────────────────────────────────────────────────────

    /**
     * Evaluates counter deltas accumulated since the last snapshot, archives the
     * window and runs all pattern checks. The counter snapshot is advanced to the
     * current values.
     *
     * @return the first {@link IdlePatternResult} detected, or
     *         {@link IdlePatternResult#NO_PATTERN} if nothing suspicious found.
     */
    public synchronized IdlePatternResult analyze() {
        if (!CompanySettings.isBehavioralDetectionEnabled()) {
            return IdlePatternResult.NO_PATTERN;
        }
        if (!AppData.isTrackerOnRunning) {
            return IdlePatternResult.NO_PATTERN;
        }

        // Skip analysis if user is currently confirmed Idle!
        if (isUserCurrentlyIdle()) {
            LGR.debug("IdlePatternDetector: User is currently idle, pausing detection.");
            captureCurrentCounters(); // Update baseline to current values so tracking resumes cleanly
            return IdlePatternResult.NO_PATTERN;
        }

        BehavioralAnalysisEngine engine = BehavioralAnalysisEngine.getInstance();
        if (engine == null || engine.collector == null) {
            LGR.debug("BehavioralAnalysisEngine or collector is null, skipping IdlePatternDetector analysis");
            return IdlePatternResult.NO_PATTERN;
        }

        EventCollector collector = engine.collector;

        // 1. Read current live counters from the shared EventCollector
        final int currClicks = collector.getTotalClicks();
        final int currMoves = collector.getTotalMoves();
        final int currKeys = collector.getTotalKeys();
        final int currScrolls = collector.getTotalScrolls();

        // 2. Calculate deltas and elapsed running time since the last snapshot
        final long now = System.currentTimeMillis();
        final int deltaClicks = Math.max(0, currClicks - prevClicks);
        final int deltaMoves = Math.max(0, currMoves - prevMoves);
        final int deltaKeys = Math.max(0, currKeys - prevKeys);
        final int deltaScrolls = Math.max(0, currScrolls - prevScrolls);

        final int intervalMinutes = getAnalysisIntervalMinutes();
        long windowStart = lastSnapshotTimeMs > 0 ? lastSnapshotTimeMs : now - (intervalMinutes * 60 * 1000L);
        long durationMs = now - windowStart;
        if (durationMs <= 0) {
            durationMs = intervalMinutes * 60 * 1000L;
        }

        // Advance counter pointers for the next delta calculation
        prevClicks = currClicks;
        prevMoves = currMoves;
        prevKeys = currKeys;
        prevScrolls = currScrolls;
        lastSnapshotTimeMs = now;

        // Vitality analysis (stationary ratio and metronomic check)
        int windowClickCount = 0;
        int stationaryClickCount = 0;
        List<Long> windowIntervals = new ArrayList<>();
        long prevClickTime = -1L;

        collector.getLock().readLock().lock();
        try {
            RingBuffer<MouseEventRecord> clickEvents = collector.getClickEvents();
            for (int i = 0; i < clickEvents.size(); i++) {
                MouseEventRecord click = clickEvents.get(i);
                if (click.timestampMs() >= windowStart && click.timestampMs() <= now) {
                    windowClickCount++;
                    // 0 mouse moves since the last click means the cursor was completely stationary
                    if (click.movesSinceLastClick() == 0) {
                        stationaryClickCount++;
                    }

                    if (prevClickTime > 0) {
                        long interval = click.timestampMs() - prevClickTime;
                        if (interval > 0) {
                            windowIntervals.add(interval);
                        }
                    }
                    prevClickTime = click.timestampMs();
                }
            }
        } finally {
            collector.getLock().readLock().unlock();
        }

        double stationaryClickRatio = windowClickCount > 0 ? (double) stationaryClickCount / windowClickCount : 0.0;

        double meanIntervalMs = 0.0;
        double intervalCv = 1.0;
        boolean isMetronomic = false;

        if (windowIntervals.size() >= 3) {
            double sum = 0.0;
            for (long iv : windowIntervals)
                sum += iv;
            meanIntervalMs = sum / windowIntervals.size();

            double sumSq = 0.0;
            for (long iv : windowIntervals) {
                double diff = iv - meanIntervalMs;
                sumSq += diff * diff;
            }
            double stdDev = Math.sqrt(sumSq / windowIntervals.size());
            intervalCv = meanIntervalMs > 0 ? stdDev / meanIntervalMs : 1.0;

            // Metronomic: mean interval between clicks is at least 20 seconds and the
            // coefficient of variation is at most 15%
            if (meanIntervalMs >= 20000 && intervalCv <= 0.15) {
                isMetronomic = true;
            }
        }

        WindowSummary currentWindow = new WindowSummary(
                windowStart, now,
                deltaClicks, deltaMoves, deltaKeys, deltaScrolls,
                durationMs,
                stationaryClickRatio,
                isMetronomic,
                meanIntervalMs,
                intervalCv);

        // 4. Record the new window in our history sequence
        windowHistory.addLast(currentWindow);
        while (windowHistory.size() > MAX_HISTORY_WINDOWS) {
            windowHistory.removeFirst();
        }

        // 5. Log window statistical data
        LGR.info(String.format(
                "IdlePatternDetector %d-min window snapshot: Clicks=%d, Moves=%d, Keys=%d, Scrolls=%d, Stationary=%.0f%%, Metronomic=%s, MeanInterval=%.1fs, CV=%.2f (History size=%d)",
                intervalMinutes, deltaClicks, deltaMoves, deltaKeys, deltaScrolls,
                stationaryClickRatio * 100.0, isMetronomic, meanIntervalMs / 1000.0, intervalCv,
                windowHistory.size()));

        // 6. Evaluate pattern rules
        IdlePatternResult result = evaluatePatterns(currentWindow, new ArrayList<>(windowHistory));
        if (result.isPatternDetected) {
            LGR.warn(String.format("IdlePatternDetector Suspicious Pattern Triggered: [%s] - %s",
                    result.patternName, result.description));
            Platform.runLater(() -> {
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.handleSuspiciousPatternDetected(result);
                }
            });
        } else {
            LGR.info("IdlePatternDetector: Clean activity window evaluated (normal user behavior).");
            Platform.runLater(() -> {
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.handleCleanWindowDetected();
                }
            });
        }

        return result;
    }

    /**
     * Evaluates the current window against historical sequences and static
     * thresholds.
     */
    IdlePatternResult evaluatePatterns(WindowSummary current, List<WindowSummary> history) {
        // Thresholds and counters
        int intervalMin = getAnalysisIntervalMinutes();
        final int clicks = current.clicks;
        final int moves = current.mouseMoves;
        final int keys = current.keyPresses;
        final int scrolls = current.scrolls;

        // ── Pattern 1: Periodic Auto-Clicker (Metronomic Keep-Alive) ──────────
        // Metronomic click timing (CV <= 15%, interval >= 20s) with low keystrokes.
        if (clicks >= 4) {
            if (current.isMetronomic && keys <= 3) {
                return new IdlePatternResult(
                        true,
                        "Periodic Auto-Clicker (Metronomic Intervals)",
                        String.format(
                                "Metronomic periodic clicking detected: %d clicks at ~%.1fs intervals (variance < 15%%) with %d keystrokes in %d minutes. Consistent with automated keep-alive software.",
                                clicks, current.meanIntervalMs / 1000.0, keys, intervalMin),
                        "Suspicious",
                        85,
                        current,
                        history);
            }
        }

        // ── Pattern 2: Anti-Idle Keep-Alive (Sparse Automated Clicks) ───────────
        // Sparse clicks (>= 3 clicks) with ZERO keystrokes and scrolls, and either
        // little mouse movement or mostly stationary clicks.
        int maxSparseClicks = Math.max(35, (int) Math.round(intervalMin * 1.2));
        if (clicks >= 3 && clicks <= maxSparseClicks) {
            if (keys == 0 && scrolls == 0 && (moves < 60 || current.stationaryClickRatio >= 0.70)) {
                return new IdlePatternResult(
                        true,
                        "Anti-Idle Keep-Alive (Sparse Clicks)",
                        String.format(
                                "Sparse keep-alive clicking detected (%d clicks, %.0f%% stationary) with 0 keystrokes and minimal mouse movement (%d events) in %d minutes. Consistent with anti-idle keep-alive automation.",
                                clicks, current.stationaryClickRatio * 100.0, moves, intervalMin),
                        "Suspicious",
                        75,
                        current,
                        history);
            }
        }

        // ── Pattern 3: Ghost Session (Tracker Starts but No Activity) ────────────
        // No clicks, keys or scrolls and fewer than 5 mouse moves in the window.
        if (clicks == 0 && keys == 0 && moves < 5 && scrolls == 0) {
            return new IdlePatternResult(
                    true,
                    "Ghost Session (Zero Activity)",
                    String.format(
                            "Tracking was active for %d minutes with zero user interactions (0 clicks, 0 keystrokes, <5 mouse movements).",
                            intervalMin),
                    "Suspicious",
                    65,
                    current,
                    history);
        }

        // ── Pattern 4: Click-Only Automation (No Typing) ───────────────────────
        // Continuous clicking (>= 25 clicks) with ZERO keystrokes and very minimal
        // mouse movement (< 80 events). Typical of auto-clickers or replayed clicks.
        if (clicks >= 25 && keys == 0 && moves < 80) {
            return new IdlePatternResult(
                    true,
                    "Click-Only Automation (No Typing)",
                    String.format(
                            "Continuous clicking (%d clicks) with zero keyboard input and minimal cursor movement (%d events) in %d minutes.",
                            clicks, moves, intervalMin),
                    "Suspicious",
                    70,
                    current,
                    history);
        }

        // ── Pattern 5: Periodic Heartbeat Clicking (Consecutive Intervals) ──────
        // Clicking (>= 3 and <= 25) consistently across TWO consecutive operational
        // windows, with extremely low keyboard activity (< 10 keys).
        if (history.size() >= 2) {
            WindowSummary w1 = history.get(history.size() - 1); // Most recent window
            WindowSummary w2 = history.get(history.size() - 2); // Second most recent window

            if (w1.clicks >= 3 && w1.clicks <= 25 && w2.clicks >= 3 && w2.clicks <= 25) {
                if (w1.keyPresses < 10 && w2.keyPresses < 10) {
                    // Click counts of both windows must differ by at most 2
                    if (Math.abs(w1.clicks - w2.clicks) <= 2) {
                        return new IdlePatternResult(
                                true,
                                "Periodic Heartbeat Clicking",
                                String.format(
                                        "Metronomic periodic clicking detected across consecutive %d-minute windows (%d and %d clicks) with minimal keyboard interaction.",
                                        intervalMin, w2.clicks, w1.clicks),
                                "Suspicious",
                                80,
                                current,
                                history);
                    }
                }
            }
        }

        // ── Pattern 6: Movement-Without-Typing (Consistent Zero Keys) ────────────
        // Across the last 2 or more consecutive windows, mouse movement is recorded
        // regularly (> 50 moves) but keystrokes are exactly 0 consistently.
        if (history.size() >= 2) {
            int consecutiveMoveNoKeys = 0;
            for (int i = history.size() - 1; i >= 0; i--) {
                WindowSummary w = history.get(i);
                if (w.mouseMoves > 50 && w.keyPresses == 0) {
                    consecutiveMoveNoKeys++;
                } else {
                    break;
                }
            }

            if (consecutiveMoveNoKeys >= 2) {
                double hours = consecutiveMoveNoKeys * intervalMin / 60.0;
                return new IdlePatternResult(
                        true,
                        "Movement-Without-Typing",
                        String.format(
                                "Mouse movement detected with zero keyboard input across %d consecutive %d-minute windows (%.1f hours).",
                                consecutiveMoveNoKeys, intervalMin, hours),
                        "Suspicious",
                        70,
                        current,
                        history);
            }
        }

        // ── Pattern 7: Constant-Rate Mouse Jiggler ──────────────────────────────
        // High mouse movement (> 100 moves) at uniform rates across two consecutive
        // windows (difference <= 15% of the average) with few keystrokes (< 20).
        if (history.size() >= 2) {
            WindowSummary w1 = history.get(history.size() - 1);
            WindowSummary w2 = history.get(history.size() - 2);

            if (w1.mouseMoves > 100 && w2.mouseMoves > 100) {
                if (w1.keyPresses < 20 && w2.keyPresses < 20) {
                    double avgMoves = (w1.mouseMoves + w2.mouseMoves) / 2.0;
                    double diff = Math.abs(w1.mouseMoves - w2.mouseMoves);
                    // If variance is less than 15% of average, and moves are very high,
                    // it represents a constant rate, machine jiggle.
                    if ((diff <= avgMoves * 0.15)) {
                        return new IdlePatternResult(
                                true,
                                "Constant-Rate Mouse Jiggler",
                                String.format(
                                        "Abnormally uniform mouse movement rates across consecutive %d-minute windows (%d and %d events, variance < 15%%) without natural human rest gaps.",
                                        intervalMin, w2.mouseMoves, w1.mouseMoves),
                                "Suspicious",
                                75,
                                current,
                                history);
                    }
                }
            }
        }

        return IdlePatternResult.NO_PATTERN;
    }

    // ─── Nested Models ─────────────────────────────────────────────────────

    /**
     * Summary of activity counters during one operational window.
     */
    public static class WindowSummary {
        public final long windowStartMs;
        public final long windowEndMs;
        public final int clicks;
        public final int mouseMoves;
        public final int keyPresses;
        public final int scrolls;
        public final long durationMs;
        /** Fraction of clicks that had 0 mouse moves since last click (0.0 to 1.0). */
        public final double stationaryClickRatio;
        /** True if the clicks in this window are extremely metronomic. */
        public final boolean isMetronomic;
        /** Average milliseconds between click timestamps. */
        public final double meanIntervalMs;
        /** Coefficient of variation of the click intervals. */
        public final double intervalCv;

        public WindowSummary(long windowStartMs, long windowEndMs,
                int clicks, int mouseMoves, int keyPresses, int scrolls,
                long durationMs,
                double stationaryClickRatio,
                boolean isMetronomic,
                double meanIntervalMs,
                double intervalCv) {
            this.windowStartMs = windowStartMs;
            this.windowEndMs = windowEndMs;
            this.clicks = clicks;
            this.mouseMoves = mouseMoves;
            this.keyPresses = keyPresses;
            this.scrolls = scrolls;
            this.durationMs = durationMs;
            this.stationaryClickRatio = stationaryClickRatio;
            this.isMetronomic = isMetronomic;
            this.meanIntervalMs = meanIntervalMs;
            this.intervalCv = intervalCv;
        }
    }

    /**
     * Result of the IdlePatternDetector evaluation.
     */
    public static class IdlePatternResult {
        public final boolean isPatternDetected;
        public final String patternName;
        public final String description;
        public final String confidenceLevel;
        public final int confidenceScore;
        public final WindowSummary currentWindow;
        public final List<WindowSummary> recentWindows;

        public static final IdlePatternResult NO_PATTERN = new IdlePatternResult(
                false, "None", "Normal activity", "Normal", 0, null, Collections.emptyList());

        public IdlePatternResult(boolean isPatternDetected, String patternName, String description,
                String confidenceLevel, int confidenceScore,
                WindowSummary currentWindow, List<WindowSummary> recentWindows) {
            this.isPatternDetected = isPatternDetected;
            this.patternName = patternName;
            this.description = description;
            this.confidenceLevel = confidenceLevel;
            this.confidenceScore = confidenceScore;
            this.currentWindow = currentWindow;
            this.recentWindows = recentWindows;
        }
    }

}
